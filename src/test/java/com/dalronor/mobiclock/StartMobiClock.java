package com.dalronor.mobiclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import apistub.ApiStubServer;

/**
 * The README's start command, left out of the normal test run: starts the API stand-in on
 * localhost, then the app in Robolectric from the manifest's launcher, allows each permission it
 * asks for as a user would, and once Home shows saves target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMobiClock {

    private static ApiStubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiStubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        // Each permission the splash asks for is allowed as a user would; () -> false never ends
        // the run early, so it goes on until the splash opens its next screen.
        Activity splash = AppTestBase.launch();
        Intent home = AppTestBase.runAllowingPermissions(splash, () -> false);
        // Builds whatever class the splash's intent names, and passes that intent so its extras
        // reach the new screen.
        Activity homeActivity = Robolectric.buildActivity(Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class), home).setup().get();
        AppTestBase.idleFor(2000);
        View root = homeActivity.getWindow().getDecorView();
        // Sizes come from the laid-out decor view; a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Only the class's NATIVE graphics mode gives real pixels here; in legacy mode the picture
        // comes out blank.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or this throws.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(homeActivity.getClass().getSimpleName() + " shows; picture saved to target/home.png");
    }
}
