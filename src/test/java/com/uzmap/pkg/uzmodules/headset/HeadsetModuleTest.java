/*
 * Checks HeadsetModule through the shared reflective call helper. setUp gives each test a new
 * module on the Robolectric application plus that application's AudioManager for reading and
 * setting stream volumes directly. plug fakes the headset broadcast so the module's registered
 * receiver runs before the assertions.
 */
package com.uzmap.pkg.uzmodules.headset;

import static com.uzmap.pkg.uzcore.uzmodule.ExampleEngine.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeadsetModuleTest {
    private Application app;
    private HeadsetModule module;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        module = new HeadsetModule(new UZWebView(app));
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    private void plug(int state) {
        app.sendBroadcast(new Intent(HeadsetModule.HEAD_SET_ACTION).putExtra("state", state));
        // Without idling, the broadcast stays queued and the receiver has not answered when the
        // assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pluggedListenerReportsPlugAndUnplug() throws Exception {
        List<JSONObject> answers = call(module, "addHeadphonePluggedListener", "{enable:true}");
        plug(1);
        plug(0);
        // State 1 is reported as true and 0 as false, one answer per broadcast, in order.
        assertEquals("[{\"state\":true}, {\"state\":false}]", answers.toString());
    }

    @Test
    public void pluggedListenerStaysSilentWhenNotEnabled() throws Exception {
        List<JSONObject> answers = call(module, "addHeadphonePluggedListener", "{enable:false}");
        plug(1);
        // With enable false, the broadcast must produce no answer.
        assertTrue(answers.isEmpty());
    }

    @Test
    public void ringerModeSilentListenerReportsTheSameEvents() throws Exception {
        List<JSONObject> answers = call(module, "ringerModeSilentListener", "{}");
        plug(1);
        plug(0);
        // The second listener method is expected to answer exactly like the plugged listener.
        assertEquals("[{\"state\":true}, {\"state\":false}]", answers.toString());
    }

    @Test
    public void setVolumeScalesToTheStreamAndUnknownTypesSetSystem() throws Exception {
        call(module, "setVolume", "{type:'MUSIC', volume:0.5}");
        // Half of the music stream's range is expected to land on level 7.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        call(module, "setVolume", "{type:'OTHER', volume:1}");
        // A type the module does not recognise falls to the system stream, and volume 1 must reach
        // that stream's maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
    }

    @Test
    public void getVolumeAnswersOneDecimal() throws Exception {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Level 7 on the music stream comes back as the string "0.5", one decimal.
        assertEquals("0.5", call(module, "getVolume", "{type:'MUSIC'}").get(0).getString("volume"));
    }

    @Test
    public void onCleanUnregistersAndALaterListenerRegistersAnew() throws Exception {
        // No enable argument given; the second listener below still answers, so leaving it out
        // reports events.
        List<JSONObject> first = call(module, "addHeadphonePluggedListener", "{}");
        module.onClean();
        plug(1);
        // After onClean the first listener's receiver is gone, so the plug reaches nobody.
        assertTrue(first.isEmpty());
        List<JSONObject> second = call(module, "addHeadphonePluggedListener", "{}");
        plug(0);
        // The new listener hears only the unplug sent after it registered.
        assertEquals("[{\"state\":false}]", second.toString());
    }
}
