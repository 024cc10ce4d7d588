package com.qihoo.gamead;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the 360 (Qihoo) ad-wall SDK's QihooIntegralInfo, a points reward told by a
 * broadcast (the SDK is served by no registry). It reads the reward's type and points from the
 * broadcast's extras; a broadcast without a type gives null.
 */
public final class QihooIntegralInfo {

    private final int type;
    private final int points;

    private QihooIntegralInfo(int type, int points) {
        this.type = type;
        this.points = points;
    }

    public static QihooIntegralInfo parse(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra("type")) {
            return null;
        }
        return new QihooIntegralInfo(intent.getIntExtra("type", 0), intent.getIntExtra("points", 0));
    }

    public int getType() {
        return type;
    }

    public void displayInfo() {
        Log.i("QihooIntegralInfo", "type=" + type + " points=" + points);
    }
}
