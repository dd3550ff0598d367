package com.jallevia.app.x.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.jallevia.app.x.common.Constant;
import com.jallevia.app.x.service.PlayerService;

/**
 * Home-screen widget: on each update the player service is asked to refresh the widget views.
 */
public class XWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Intent intent = new Intent(context, PlayerService.class);
        intent.putExtra(Constant.INTENT_DATA_PS_REQUEST, Constant.PS_REQUEST_UPDATE_WIDGET);
        context.startService(intent);
    }
}
