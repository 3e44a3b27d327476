/*
 * Checks the photo request and opens PhotoViewer with the options serialized as JSON under one
 * intent extra; a null context returns silently, and null or empty items show a toast instead.
 */
package com.lt.plugin.photoview;

import android.content.Context;
import android.content.Intent;

import core.PhotoViewPlugin;
import core.Utils;

public class PPhotoView implements PhotoViewPlugin {
    @Override
    public void show(Context context, PhotoViewPlugin.Options options) {
        if (context==null)return;
        if (options==null||options.items==null||options.items.size()==0){
            Utils.toast(context,"No photo item to show");
            return;
        }
        Intent intent=new Intent(context,PhotoViewer.class);
        intent.putExtra("com.lt.plugin.K_OPTION",Utils.toJson(options));
        context.startActivity(intent);
    }
}
