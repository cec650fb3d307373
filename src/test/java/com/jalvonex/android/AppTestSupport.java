package com.jalvonex.android;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.jalvonex.android.activities.MainMenuActivity;
import com.jalvonex.android.backend.BackendApi;
import com.jalvonex.android.runTracking.RunTrackingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.BackendServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Starts the backend stand-in on a free port, points the app's backend_url setting at it, and
 * launches the app from its launcher activity. The section stacks live on static enum constants,
 * which outlast a test in Robolectric's sandbox, so they are put back to their roots before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    private static final Map<MainMenuActivity.Section, Class<?>> ROOTS = new EnumMap<>(MainMenuActivity.Section.class);

    protected BackendServer backend;
    protected Application app;
    protected ActivityController<MainMenuActivity> controller;
    protected RunTrackingService service;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS);
        Shadows.shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        backend = BackendServer.start(0);
        prefs().edit().putString("backend_url", backend.getUrl()).commit();
        resetSections();
    }

    @After
    public void stopBackend() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        backend.stop();
    }

    /** Registers a new account on the backend stand-in and stores its token, as a login does. */
    protected String registerAndLogin(String email) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.getUrl() + "/api/users").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        String body = new JSONObject().put("country", "FR").put("firstName", "Ann").put("lastName", "Lee")
                .put("email", email).put("password", "secret1").toString();
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String token = new JSONObject(answer).getString("token");
        BackendApi.setConnectionToken(token);
        return token;
    }

    protected android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("JalvonexPreferences", Context.MODE_PRIVATE);
    }

    /** Launches the app as a person does; firstRun false stands for a later launch. */
    protected MainMenuActivity launch(boolean firstRun) {
        prefs().edit().putBoolean("first_app_execution", firstRun).commit();
        return launch(new Intent(app, MainMenuActivity.class));
    }

    protected MainMenuActivity launch(Intent intent) {
        // Robolectric runs no service by itself: the host hands the app a started RunTrackingService.
        service = Robolectric.setupService(RunTrackingService.class);
        Intent bind = new Intent(app, RunTrackingService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
        controller = Robolectric.buildActivity(MainMenuActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    protected Fragment current() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** Picks a drawer row as a person does; Robolectric draws no frames, so the closing slide is stepped by hand. */
    protected void pickSection(int position) {
        DrawerLayout drawer = controller.get().findViewById(R.id.drawerlayout);
        ListView list = controller.get().findViewById(R.id.left_drawer);
        drawer.openDrawer(list, false);
        list.performItemClick(list.getChildAt(position), position, position);
        for (int i = 0; i < 100 && drawer.isDrawerOpen(list); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(list));
        idle();
    }

    /** Picks a drawer row and shuts the drawer at once, running nothing else queued meanwhile (a backend answer stays pending). */
    protected void pickSectionAtOnce(int position) {
        DrawerLayout drawer = controller.get().findViewById(R.id.drawerlayout);
        ListView drawerList = controller.get().findViewById(R.id.left_drawer);
        drawer.openDrawer(drawerList, false);
        drawerList.performItemClick(drawerList.getChildAt(position), position, position);
        drawer.closeDrawer(drawerList, false);
        controller.get().getSupportFragmentManager().executePendingTransactions();
    }

    protected void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds: answers from the backend come from other threads. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static void resetSections() throws Exception {
        Field stackField = MainMenuActivity.Section.class.getDeclaredField("entryStack");
        stackField.setAccessible(true);
        Class<?> entryClass = Class.forName(MainMenuActivity.class.getName() + "$SectionEntry");
        Field classField = entryClass.getDeclaredField("fragmentClass");
        classField.setAccessible(true);
        Constructor<?> newEntry = entryClass.getDeclaredConstructor(Class.class);
        newEntry.setAccessible(true);
        for (MainMenuActivity.Section section : MainMenuActivity.Section.values()) {
            List<Object> stack = (List<Object>) stackField.get(section);
            if (!ROOTS.containsKey(section)) {
                ROOTS.put(section, (Class<?>) classField.get(stack.get(0)));
            }
            ArrayList<Object> fresh = new ArrayList<>();
            fresh.add(newEntry.newInstance(ROOTS.get(section)));
            stackField.set(section, fresh);
        }
    }
}
