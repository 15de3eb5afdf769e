/*
 * Renders the main menu once under Robolectric's native graphics mode and writes what it shows two
 * ways. It walks the view tree to print every visible text and spinner, then draws the decor view
 * into a bitmap and saves it as a PNG.
 */
package com.PrileTo.ChainReaction;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start command (see README): runs MainMenu in Robolectric, prints the texts on screen
 * and saves a picture of it to target/main-menu.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowMainMenu {

    @Test
    public void show() throws Exception {
        MainMenu menu = Robolectric.setupActivity(MainMenu.class);
        View screen = menu.getWindow().getDecorView();
        print(screen);

        // The decor view's size after setup is used, and Bitmap.createBitmap throws if either side
        // is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the stream fails.
        try (FileOutputStream out = new FileOutputStream("target/main-menu.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/main-menu.png");
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Spinner is handled before the ViewGroup branch and returns, so its entries print once,
        // in one line with the selected one bracketed, as in "Spinner: a [b] c".
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < spinner.getCount(); i++) {
                items.append(i == spinner.getSelectedItemPosition() ? " [" : " ").append(spinner.getItemAtPosition(i))
                        .append(i == spinner.getSelectedItemPosition() ? "]" : "");
            }
            System.out.println("Spinner:" + items);
            return;
        }
        // Buttons are TextViews too, so they print with their class name, as in "Button:
        // Settings"; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
