/*
 * Gson type token for reading JSON back as Map<String, Object>.
 */
package com.lt.plugin.amaploc;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class StringObjectMapToken extends TypeToken<Map<String, Object>> {
}
