package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the Unity engine's main activity (not rebuilt): the game's screen is a plain
 * view with the word "Game" on it.
 */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This shows only a text view, while Unity's activity shows the game's player view.
        TextView game = new TextView(this);
        game.setText("Game");
        game.setGravity(Gravity.CENTER);
        game.setBackgroundColor(Color.rgb(20, 110, 60));
        game.setTextColor(Color.WHITE);
        setContentView(game);
    }
}
