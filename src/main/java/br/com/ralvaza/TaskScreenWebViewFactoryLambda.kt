/*
 * Wraps the values a task screen's web view needs in one object that can be called with a Context,
 * so callers expecting a `(Context) -> EmbeddedWebView` factory get the result of
 * taskScreenWebViewFactory.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

internal class TaskScreenWebViewFactoryLambda(
    private val views: Array<EmbeddedWebView?>,
    private val style: PageStyle,
    private val scope: CoroutineScope,
    private val key: String,
    private val onEvent: (String, String) -> Unit,
    private val onResult: (String) -> Unit,
    private val vault: Vault,
    private val firstState: MutableIntState,
    private val secondState: MutableIntState,
) : (Context) -> EmbeddedWebView {
    /**
     * The context arrives last because taskScreenWebViewFactory takes every captured value first
     * and the Context at the end.
     */
    override fun invoke(
        context: Context,
    ): EmbeddedWebView = taskScreenWebViewFactory(
        views,
        style,
        scope,
        key,
        onEvent,
        onResult,
        vault,
        firstState,
        secondState,
        context,
    )
}
