/*
 * Builds the main screen with a Taximeter attached, runs the background and taximeter services the
 * screen started, and then drives two events: the taximeter reporting busy, and a new dispatch
 * message written to the message provider. started() polls the app's started activities until one
 * of the wanted class appears. Services created here are kept in services and destroyed after each
 * test.
 */
package com.obtafen.epda2;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.obtafen.epda2.ip30.Ip30MessageActivity;
import com.obtafen.epda2.main.MainActivity;
import com.obtafen.epda2.settings.PermissionsActivity;
import com.obtafen.ip30.core.JobStatus;
import com.obtafen.ip30.core.MessageDao;
import com.obtafen.phone.Taximeter;
import com.obtafen.taximeter.TaximeterCpAdapter;
import com.obtafen.taximeter.TaximeterService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.obtafen.epda2.main.StandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The taximeter turning busy blinks the main screen's taximeter widget, and the background service raises the app; a new dispatch message opens. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    final Application app = RuntimeEnvironment.getApplication();
    final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @After
    public void stopServices() {
        for (ServiceController<? extends Service> service : services) service.destroy();
    }

    /** The next activity the app starts, of that class. */
    Intent started(Class<?> screen) throws InterruptedException {
        // A one-element array lets the lambda store the match. Intents of other classes are
        // discarded while polling, which is why the test drains the queue before acting.
        Intent[] found = new Intent[1];
        await(() -> {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && screen.getName().equals(intent.getComponent().getClassName())) found[0] = intent;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void busyTaximeterBlinksTheWidgetAndRaisesTheAppAndANewMessageOpens() throws Exception {
        Taximeter.attach(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the services the main screen started, as Android runs them
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // Only these two services are created and given a start command; any other started
            // service is left unrun.
            if (name.equals(BackgroundService.class.getName()) || name.equals(TaximeterService.class.getName())) {
                services.add(Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1));
            }
        }
        TaximeterCpAdapter taximeter = new TaximeterCpAdapter(app);
        // Waits until the taximeter service has published a state with a valid config, so the
        // taximeter is ready before the command below.
        await(() -> taximeter.readState() != null && taximeter.readState().config.isValid());
        // Runs a second of delayed start-up work; the loop below then drops the activities started
        // so far, so started() sees only those caused by the events.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        while (shadowOf(app).getNextStartedActivity() != null) ;

        Blinki widget = main.findViewById(R.id.blinkiTaximeterStatus);
        // The counter is sampled first, so an increase shows that the busy state made the widget
        // blink.
        int blinks = widget.blinkCounter;
        Taximeter.command(Arrays.asList("taximeter", "busy"));
        Intent raised = started(PermissionsActivity.class);
        // The app is raised by starting PermissionsActivity with
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY set.
        assertTrue((raised.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
        assertTrue(widget.blinkCounter > blinks);

        // The message field and the ID item inside the XML in number are both 7, the value the
        // opened screen must carry.
        JobStatus message = new JobStatus();
        message.message = "7";
        message.flags = 1;
        message.state = 2;
        message.lastTime = System.currentTimeMillis();
        message.settings.priority = 120;
        message.settings.enabled = true;
        message.settings.label = "Auftrag";
        message.number = "<Item Name=\"Message\"><Item Name=\"ID\">7</Item><Item Name=\"Text\">Abholung Bahnhof</Item></Item>";
        // Writing the row through MessageDao under this authority is what the app reacts to; the
        // message screen opens with MessageId set to 7.
        new MessageDao(app, "com.obtafen.epda2.messages").insertReplace(app.getContentResolver(), message);
        assertEquals("7", started(Ip30MessageActivity.class).getStringExtra("MessageId"));
    }
}
