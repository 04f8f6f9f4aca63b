package com.sollaren.customappbuilder.misc;

import android.graphics.Path;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A Path that can be serialized: it records its moveTo and lineTo calls and replays them when it
 * is read back.
 */
public class CustomPath extends Path implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final float MOVE = 0f;
    private static final float LINE = 1f;

    /** Each action is {MOVE or LINE, x, y}. */
    private ArrayList<float[]> actions = new ArrayList<>();

    @Override
    public void lineTo(float x, float y) {
        actions.add(new float[]{LINE, x, y});
        super.lineTo(x, y);
    }

    @Override
    public void moveTo(float x, float y) {
        actions.add(new float[]{MOVE, x, y});
        super.moveTo(x, y);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        for (float[] action : actions) {
            if (action[0] == MOVE) {
                super.moveTo(action[1], action[2]);
            } else {
                super.lineTo(action[1], action[2]);
            }
        }
    }
}
