/*
 * Checks KatamaDroid's plugin bridge end to end. Plugins named in the plugins property are loaded,
 * page scripts call them through the androidCommandQueue JavaScript interface, and each answer
 * comes back as a javascript: URL loaded into the calling page. It also checks that lifecycle
 * callbacks, new intents and activity results are forwarded to a plugin. The RecordingWebView
 * shadow lets tests read the URLs each view loaded.
 */
package com.brightcove.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Helpers.RecordingWebView.class)
public class PluginTest {

    /** Answers "echo" with its arguments and keeps the calls it gets. */
    public static class EchoPlugin extends Plugin {
        /**
         * The constructor sets this, so the lifecycle test can reach the instance the activity
         * built from its class name; being static, it holds the last one built.
         */
        static EchoPlugin sLast;
        /**
         * Callback names in arrival order; the lifecycle test compares the whole list as one
         * string.
         */
        final List<String> mCalls = new ArrayList<String>();

        public EchoPlugin() {
            sLast = this;
        }

        @Override
        public Object execute(String pAction, JSONArray pArgs) throws Exception {
            // Any other action goes to the base class, which the error test shows answers "Unknown
            // action: x".
            return "echo".equals(pAction) ? pArgs : super.execute(pAction, pArgs);
        }

        public void onCreate() { mCalls.add("create"); }
        public void onStart() { mCalls.add("start"); }
        public void onRestart() { mCalls.add("restart"); }
        public void onResume() { mCalls.add("resume"); }
        public void onPause() { mCalls.add("pause"); }
        public void onStop() { mCalls.add("stop"); }
        public void onDestroy() { mCalls.add("destroy"); }
        public void onNewIntent(Intent pIntent) { mCalls.add("newIntent " + pIntent.getAction()); }
        public void onActivityResult(int pRequest, int pResult, Intent pData) { mCalls.add("result " + pRequest); }
    }

    ActivityController<KatamaDroid> mController;
    KatamaDroid mActivity;

    @Before
    public void setUp() {
        mController = Robolectric.buildActivity(KatamaDroid.class);
        // The properties are set before setup() so that they are in place when onCreate runs. The
        // list begins with a class that does not exist, yet EchoPlugin still answers, so a bad
        // entry does not stop later entries from loading.
        mController.get().getAppConfig().setProperty("plugins", "no.such.Plugin, " + EchoPlugin.class.getName());
        mController.get().getAppConfig().setProperty("workshopMode", "true");
        mActivity = mController.setup().get();
    }

    /** Calls the plugin from view pIndex's page on another thread; returns the page's answer url. */
    private String call(int pIndex, String pPlugin, String pAction, String pArgs) throws Exception {
        // Each view in the stack has its own queue under androidCommandQueue, which is how an
        // answer finds the page at pIndex.
        KatamaWebView view = mActivity.getViewStack().getChildView(pIndex);
        PluginManager.PluginManagerWrapper queue =
            (PluginManager.PluginManagerWrapper) shadowOf(view).getJavascriptInterface("androidCommandQueue");
        // exec runs off the main thread, as a page's script call would. join waits for it, and
        // idling the main looper then runs what it posted there, including the answer's load.
        Thread page = new Thread(() -> queue.exec(pPlugin, pAction, pArgs, "cb"));
        page.start();
        page.join();
        ShadowLooper.idleMainLooper();
        List<String> urls = Helpers.urls(view);
        // The answer is the last URL the view loaded.
        return urls.get(urls.size() - 1);
    }

    @Test
    public void pageCallReachesThePluginAndTheAnswerReachesThatPage() throws Exception {
        // Moving to view 1 first shows that the answer goes to the calling page and not to view 0.
        mActivity.getViewStack().goForwardTo(1);
        // The arguments [1, "a"] come back re-serialised without the space, and true marks
        // success.
        assertEquals("javascript:bc_pluginCallback(\"cb\",true,[1,\"a\"]);", call(1, "EchoPlugin", "echo", "[1, \"a\"]"));
    }

    @Test
    public void unknownPluginActionOrBadArgumentsAnswerAnError() throws Exception {
        assertEquals("javascript:bc_pluginCallback(\"cb\",false,\"Unknown plugin: Nope\");", call(0, "Nope", "echo", "[]"));
        assertEquals("javascript:bc_pluginCallback(\"cb\",false,\"Unknown action: x\");", call(0, "EchoPlugin", "x", "[]"));
        // Malformed JSON arguments also answer false; only the prefix is checked, so the error
        // text is left unpinned.
        assertTrue(call(0, "EchoPlugin", "echo", "{not json").startsWith("javascript:bc_pluginCallback(\"cb\",false,"));
    }

    @Test
    public void lifecycleNewIntentAndActivityResultReachThePlugin() {
        EchoPlugin plugin = EchoPlugin.sLast;
        // Request code 7 is what shows up as "result 7" in the recorded calls.
        mActivity.startActivityForResult(plugin, new Intent("pick"), 7);
        shadowOf(mActivity).receiveResult(new Intent("pick"), Activity.RESULT_OK, new Intent());
        mController.newIntent(new Intent("open"));
        mController.pause().stop().restart().destroy();
        // onRestart is followed by onStart, as in the activity lifecycle; the result and the new
        // intent arrive while resumed, so they sit between resume and pause.
        assertEquals("[create, start, resume, result 7, newIntent open, pause, stop, restart, "
                     + "start, destroy]", plugin.mCalls.toString());
    }
}
