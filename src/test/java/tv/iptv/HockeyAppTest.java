/*
 * Checks, under Robolectric, at which lifecycle step each app's WebActivity turns on the HockeyApp
 * SDK's session metrics, update check and crash reporting. The SDK keeps this state in static
 * fields and the JVM-wide default handler, so it is reset before each test. Two helpers read it
 * back: the update task by reflection, crash reporting by the handler's type. Each test drives
 * create, then start and resume, then pause, asserting after each step.
 */
package tv.iptv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import net.hockeyapp.android.ExceptionHandler;
import net.hockeyapp.android.UpdateManager;
import net.hockeyapp.android.metrics.MetricsManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Where each app's lifecycle hands on to the HockeyApp SDK. */
@RunWith(RobolectricTestRunner.class)
public class HockeyAppTest {

  @Before
  public void clearTheSdksState() {
    // The update task is static and outlives an activity, so without this reset one test's
    // registration would break the other's null checks.
    UpdateManager.unregister();
    // Clears any ExceptionHandler installed by an earlier resume, so crashReporting() starts out
    // false.
    Thread.setDefaultUncaughtExceptionHandler(null);
  }

  private static Object updateCheck() throws Exception {
    // The field is private and static, hence setAccessible and get(null); null means no update
    // check is registered.
    Field task = UpdateManager.class.getDeclaredField("updateTask");
    task.setAccessible(true);
    return task.get(null);
  }

  private static boolean crashReporting() {
    return Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler;
  }

  @Test
  public void iptvheroRegistersMetricsAtCreateAndUpdatesAndCrashesWhileResumed() throws Exception {
    ActivityController<tv.iptv.iptvhero.WebActivity> controller =
        Robolectric.buildActivity(tv.iptv.iptvhero.WebActivity.class).create();
    assertTrue(MetricsManager.sessionTrackingEnabled());
    assertNull(updateCheck());
    assertFalse(crashReporting());

    controller.start().resume();
    // iptvhero registers the update check only on resume, while mypadtv already has it after
    // create.
    assertNotNull(updateCheck());
    assertTrue(crashReporting());

    controller.pause();
    // Pausing must drop the update check in both apps.
    assertNull(updateCheck());
  }

  @Test
  public void mypadtvRegistersUpdatesAtCreateAndCrashesAtResume() throws Exception {
    ActivityController<tv.iptv.mypadtv.WebActivity> controller =
        Robolectric.buildActivity(tv.iptv.mypadtv.WebActivity.class).create();
    assertNotNull(updateCheck());
    assertFalse(crashReporting());

    controller.start().resume();
    assertTrue(crashReporting());

    controller.pause();
    assertNull(updateCheck());
  }
}
