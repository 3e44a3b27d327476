package com.lt.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.Host;

@RunWith(RobolectricTestRunner.class)
public class HostTest {
    @Test
    public void hostActivityStartsAndAPluginReplies() throws Exception {
        Host host = new Host("http://localhost/index.html");
        host.run("fs writeText {\"s\": \"a.txt\", \"a\": \"hi\"}");
        host.run("fs readText {\"s\": \"a.txt\"}");
        assertEquals("fs.readText -> 0 hi\n", host.printed.get(host.printed.size() - 1));
    }
}
