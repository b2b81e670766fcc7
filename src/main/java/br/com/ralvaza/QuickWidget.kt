/*
 * The home-screen widget: four shortcuts (today, capture, new task, photo), the open tasks with a
 * box that marks one done, and the pinned notes, drawn from the snapshot the app last published.
 * How many task and pin rows fit comes from WidgetLayout and the widget's height. Tapping a task or
 * a pin opens it in the app; the box goes to WidgetDoneReceiver.
 */
package br.com.ralvaza

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews

/** Widget de acesso rápido. */
class QuickWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        ids.forEach { desenha(context, manager, it) }
    }

    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, options: Bundle) {
        desenha(context, manager, id)
    }

    companion object {
        private val CAIXAS = intArrayOf(R.id.widget_box_1, R.id.widget_box_2, R.id.widget_box_3, R.id.widget_box_4, R.id.widget_box_5)
        private val TEXTOS = intArrayOf(R.id.widget_text_1, R.id.widget_text_2, R.id.widget_text_3, R.id.widget_text_4, R.id.widget_text_5)
        private val LINHAS = intArrayOf(R.id.widget_task_1, R.id.widget_task_2, R.id.widget_task_3, R.id.widget_task_4, R.id.widget_task_5)
        private val FIXADOS = intArrayOf(R.id.widget_pin_1, R.id.widget_pin_2, R.id.widget_pin_3)

        /** Altura mínima do widget (widget_quick_info), enquanto o launcher não informa a real. */
        private const val ALTURA_PADRAO = 180

        /** Redesenha todos os widgets com o retrato salvo. */
        fun refresh(ctx: Context) {
            val manager = AppWidgetManager.getInstance(ctx) ?: return
            manager.getAppWidgetIds(ComponentName(ctx, QuickWidget::class.java)).forEach { desenha(ctx, manager, it) }
        }

        /** Abre o app com o pedido [abrir] (uma tela "*…" ou um caminho). */
        private fun abre(ctx: Context, codigo: Int, abrir: String): PendingIntent {
            val i = Intent(ctx, MainActivity::class.java)
                .setAction(Intent.ACTION_VIEW)
                .putExtra("abrir", abrir)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            return PendingIntent.getActivity(ctx, codigo, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        private fun desenha(ctx: Context, manager: AppWidgetManager, id: Int) {
            val retrato = SnapshotStore.load(ctx)
            val tarefas = retrato?.tasks.orEmpty()
            val fixados = retrato?.pins.orEmpty()
            val altura = manager.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
                .takeIf { it > 0 } ?: ALTURA_PADRAO
            val (nTarefas, nFixados) = WidgetLayout.rows(altura, tarefas.size, fixados.size)
            val rv = RemoteViews(ctx.packageName, R.layout.widget_quick)

            rv.setOnClickPendingIntent(R.id.widget_today, abre(ctx, 1, "*hoje"))
            rv.setOnClickPendingIntent(R.id.widget_capture, abre(ctx, 2, "*captura"))
            rv.setOnClickPendingIntent(R.id.widget_new_task, abre(ctx, 3, "*captura-tarefa"))
            rv.setOnClickPendingIntent(R.id.widget_photo, abre(ctx, 4, "*foto"))

            rv.setViewVisibility(R.id.widget_tasks_title, if (nTarefas > 0) View.VISIBLE else View.GONE)
            rv.setTextViewText(R.id.widget_tasks_title,
                ctx.getString(R.string.widget_pending) + " (" + (retrato?.total ?: 0) + ")")
            for (i in LINHAS.indices) {
                if (i >= nTarefas) {
                    rv.setViewVisibility(LINHAS[i], View.GONE)
                    continue
                }
                val t = tarefas[i]
                rv.setViewVisibility(LINHAS[i], View.VISIBLE)
                rv.setTextViewText(TEXTOS[i], t.title)
                rv.setOnClickPendingIntent(TEXTOS[i], abre(ctx, 10 + i, t.path))
                rv.setContentDescription(CAIXAS[i], ctx.getString(R.string.widget_mark_done))
                val feito = Intent(ctx, WidgetDoneReceiver::class.java)
                    .putExtra("path", t.path).putExtra("title", t.title)
                    .putExtra("space", retrato!!.space).putExtra("line", t.line)
                rv.setOnClickPendingIntent(CAIXAS[i], PendingIntent.getBroadcast(ctx, 20 + i, feito,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            }

            rv.setViewVisibility(R.id.widget_pins_title, if (nFixados > 0) View.VISIBLE else View.GONE)
            rv.setTextViewText(R.id.widget_pins_title, ctx.getString(R.string.pinned_section))
            for (i in FIXADOS.indices) {
                if (i >= nFixados) {
                    rv.setViewVisibility(FIXADOS[i], View.GONE)
                    continue
                }
                rv.setViewVisibility(FIXADOS[i], View.VISIBLE)
                rv.setTextViewText(FIXADOS[i], DisplayName.ofPath(fixados[i]).name)
                rv.setOnClickPendingIntent(FIXADOS[i], abre(ctx, 30 + i, fixados[i]))
            }
            manager.updateAppWidget(id, rv)
        }
    }
}
