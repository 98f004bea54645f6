package os.tools.smwidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.Toast;

/**
 * Proveedor de Widgets lanzador de Scripts
 */
public class SMWidgetProvider extends AppWidgetProvider {
    // Acciones a recibir en este broadcast
    // Ejecuta el widget
    private static final String ACTION_WIDGET_RUN = "os.devwom.smwidgets.ACTION_WIDGET_RUN";
    // Ejecutado el widget
    private static final String ACTION_WIDGET_EXECUTED = "os.devwom.smwidgets.ACTION_WIDGET_EXECUTED";

    // Acción de SM para abrir la aplicación
    private static final String ACTION_SMANAGER_LAUNCH = "os.devwom.smanager.ACTION_LAUNCH";

    // Acción de SM para ejecutar directamente un script (id del script en el data del intent)
    public static final String ACTION_SCRIPTID_RUN = "os.devwom.smanager.ACTION_SCRIPTID_RUN";

    // Accion de las shortcut para lanzar un script directamente
    public static final String ACTION_SHORTCUT_RUN = "os.devwom.smwidgets.ACTION_SHORTCUT_RUN";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // For each id, the view is rebuilt from the database in the idle state.
        final int N = appWidgetIds.length;

        // Update each of the widgets
        for (int i = 0; i < N; i++)
            updateAppWidget(context, appWidgetManager, appWidgetIds[i], false);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Borrar los widgets de la base de datos
        int N = appWidgetIds.length;

        // Removes the database row of each deleted widget, so a later getWidget for that id
        // returns null.
        for (int i = 0; i < N; i++)
            SMWidgetDB.deleteWidget(context, appWidgetIds[i]);
    }

    /** Actualizar el estado del widget, para mostrar el nombre del script asociado
     * con o sin info de ejecución. */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                               int appWidgetId, boolean running) {
        // Crear una vista
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider);

        PendingIntent pendingIntent;

        SMWidgetDB.configScriptWidget scriptConf = SMWidgetDB.getWidget(context, appWidgetId);
        if(scriptConf != null){
            // "# " marks a script run as root and "> " a normal one.
            String title = (scriptConf.script.getRunAsRoot() ? "# " : "> ") + scriptConf.script.getAlias();

            if(running){
                views.setImageViewResource(R.id.appwidget_bg, R.drawable.widgetbg_run);
                views.setTextViewText(R.id.appwidget_text, "");
                views.setTextViewText(R.id.appwidget_text_running, title);
            }
            else{
                if (scriptConf.isBackground())
                    views.setImageViewResource(R.id.appwidget_bg, R.drawable.widgetbg_yellow);
                else
                    views.setImageViewResource(R.id.appwidget_bg, R.drawable.widgetbg);
                views.setTextViewText(R.id.appwidget_text, title);
                views.setTextViewText(R.id.appwidget_text_running, "");
            }

            // Obtener intent para arrancar el script cuando se pulse el widget
             if(scriptConf.isBackground()){
                Intent intent = new Intent();
                intent.setAction(ACTION_WIDGET_RUN);
                // Mantener los datos para luego mostrar el nombre del script
                intent.setData(Uri.parse("scriptid://widget/id/" + appWidgetId + "/" + scriptConf.script.id));

                // Request code 0 and no flags: intents that differ only in data are still separate
                // PendingIntents, because data takes part in intent matching.
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            }
            else {
                Intent intent = new Intent();
                intent.setAction(ACTION_SCRIPTID_RUN);
                intent.setData(Uri.parse("scriptid://scriptid/id/" + scriptConf.script.id));
                // Hay que añadir el siguiente flag...
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            }
        }
        else{
            // Script eliminado
            views.setTextViewText(R.id.appwidget_text, "REMOVED");

            Intent intent = new Intent();
            if(SMWidgetsActivity.isSMInstalled(context))
                intent.setAction(ACTION_SMANAGER_LAUNCH);
            else {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=os.tools.scriptmanager"));
            }

            // Needed because the activity starts from outside any activity, from the launcher.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        }

        // Asignar la accion al objeto del widget para que responda a click
        views.setOnClickPendingIntent(R.id.widgetlayout, pendingIntent);

            // Update la instancia del widget.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /** Recibir ordenes para la ejecución del widget y la recepción de datos del script de salida */
    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction may be null on an intent without an action; equals would then throw.
        if(intent.getAction().equals(ACTION_WIDGET_RUN))
            processRunWidget(context, intent);
        else
            /* La cadena a devolver puede ser:
             * running: se está ejecutando un script y no se puede lanzar otro.
             * A partir de aquí se puede leer el resultado directo de la ejecucion
             * */
            if(intent.getAction().equals(ACTION_WIDGET_EXECUTED))
                processExecutedWidget(context, intent);

        // The super call is still needed so the base provider can route update and delete
        // broadcasts to onUpdate and onDeleted.
        super.onReceive(context, intent);
    }

    /** Procesar una acción del widget */
    private void processRunWidget(Context context, Intent intent) {
        // El id del widget se obtiene en el data
        long widgetId = Long.valueOf(intent.getDataString().replace("scriptid://widget/id/", "").split("/")[0]);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Cambiar el aspecto del widget
        updateAppWidget(context, appWidgetManager, (int)widgetId, true);

        // Ejecutar el script asociado al widget
        // No hay que hacer nada porque el widget es como una shortcut: asignado a la acción por cada widget diferente.
    }

    private void processExecutedWidget(Context context, Intent intent) {
        // Obtener el id de terminación para saber que widget actualizar
        long widgetId = intent.getLongExtra("widgetId", -1);
        // Obtener el resultado
        String result = intent.getStringExtra("result");
        SMWidgetDB.configScriptWidget widget = SMWidgetDB.getWidget(context, widgetId);

        // Mostrar un mensaje Toast
        if(widget != null && result != null){
            // Tratar los errores recibidos
            if(result.equals("running")){
                Toast.makeText(context, R.string.widgetalreadyrunning, Toast.LENGTH_SHORT).show();
                // La ejecución no se ha completado. Salir...
                return;
            }
            else
                Toast.makeText(context, context.getString(R.string.widgetscriptend, widget.script.getAlias(), result), Toast.LENGTH_SHORT).show();
        }
        else
            // Parece que el script ya no existe
            Toast.makeText(context, context.getString(R.string.widgetscriptofwidget, widgetId), Toast.LENGTH_LONG).show();

        // Restaurar el estado del widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Sets the widget back to idle after the result is shown, also in the "script gone" case.
        updateAppWidget(context, appWidgetManager, (int)widgetId, false);
    }

    /** Notificar fin de ejecución de script */
    public static void notifyResult(Context context, long widgetId, String result) {
        // Enviar resultado como broadcast...
        Intent intent = new Intent(context, SMWidgetProvider.class);
        intent.setAction(SMWidgetProvider.ACTION_WIDGET_EXECUTED);

        intent.putExtra("widgetId", widgetId); // Identificador del widget
        // Without a result, processExecutedWidget treats the widget as one whose script no longer
        // exists.
        if (result != null)
                intent.putExtra("result", result);

        context.sendBroadcast(intent);
    }
}
