/*
 * Turns canvas JSON into drawable data: nodes, edges, overall bounds and a sketch flag, or an
 * empty document that carries only the error text. Fields are read with opt methods and defaults,
 * so missing keys fall back instead of throwing. Malformed JSON, or an array entry of the wrong
 * type, still throws. Local helpers map the node and edge arrays, and the bounds are converted
 * from x/y/w/h into a left/top/right/bottom Rect.
 */
package br.com.ralvaza

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dados interpretados de um .canvas (so leitura): nos, arestas e os limites
 * do desenho. Parsing puro, sem UI.
 */
data class CanvasDoc(
    val nodes: List<CanvasNode>,
    val edges: List<CanvasEdge>,
    val bounds: Rect,
    /** Mapa em estilo de esboco (style == "sketch"). */
    val sketch: Boolean,
    /** Se nao vazio, o arquivo nao vira desenho: nos e arestas vem vazios. */
    val error: String = "",
) {
    companion object {
        fun parse(json: String): CanvasDoc {
            val o = JSONObject(json)
            val erro = o.optString("error")
            // An error ends parsing at once, and nothing else in the object is read.
            if (erro.isNotEmpty()) return CanvasDoc(emptyList(), emptyList(), Rect.Zero, false, erro)
            // Missing arrays become empty ones, which give empty lists.
            val nodes = o.optJSONArray("nodes") ?: JSONArray()
            val edges = o.optJSONArray("edges") ?: JSONArray()
            val bounds = o.optJSONObject("bounds") ?: JSONObject()

            // Builds one CanvasNode per array element, in array order, so list indices match the
            // JSON.
            fun retangulo(arr: JSONArray): List<CanvasNode> = List(arr.length()) { i ->
                val n = arr.getJSONObject(i)
                // Missing geometry values default to 0.
                fun f(k: String) = n.optDouble(k, 0.0).toFloat()
                // Shape defaults to rectangle, the other strings default to empty, and collapsed
                // defaults to false.
                CanvasNode(
                    id = n.optString("id"),
                    type = n.optString("type"),
                    x = f("x"), y = f("y"), w = f("w"), h = f("h"),
                    shape = n.optString("shape", "rectangle"),
                    color = n.optString("color"),
                    border = n.optString("border"),
                    textAlign = n.optString("textAlign"),
                    text = n.optString("text"),
                    url = n.optString("url"),
                    label = n.optString("label"),
                    collapsed = n.optBoolean("collapsed"),
                    file = n.optString("file"),
                    fileKind = n.optString("fileKind"),
                    excerpt = n.optString("excerpt"),
                )
            }

            fun curva(arr: JSONArray): List<CanvasEdge> = List(arr.length()) { i ->
                val e = arr.getJSONObject(i)
                // An edge without points gets an empty point list.
                val pts = e.optJSONArray("points") ?: JSONArray()
                // End markers default to none at the source end and to arrow at the target end.
                CanvasEdge(
                    id = e.optString("id"),
                    points = List(pts.length()) { j ->
                        val p = pts.getJSONArray(j)
                        // Each point is an [x, y] array, and any missing coordinate becomes 0.
                        Offset(p.optDouble(0, 0.0).toFloat(), p.optDouble(1, 0.0).toFloat())
                    },
                    curve = e.optBoolean("curve"),
                    fromEnd = e.optString("fromEnd", "none"),
                    toEnd = e.optString("toEnd", "arrow"),
                    // Arquivos sem essas chaves caem no 0.
                    fromAngle = e.optDouble("fromAngle", 0.0).toFloat(),
                    toAngle = e.optDouble("toAngle", 0.0).toFloat(),
                    arrow = e.optString("arrow"),
                    path = e.optString("path"),
                    label = e.optString("label"),
                    color = e.optString("color"),
                )
            }

            // For example, bounds of x=10, y=20, w=100, h=50 give Rect(10, 20, 110, 70).
            return CanvasDoc(
                nodes = retangulo(nodes),
                edges = curva(edges),
                bounds = Rect(
                    bounds.optDouble("x", 0.0).toFloat(),
                    bounds.optDouble("y", 0.0).toFloat(),
                    bounds.optDouble("w", 0.0).toFloat() + bounds.optDouble("x", 0.0).toFloat(),
                    bounds.optDouble("h", 0.0).toFloat() + bounds.optDouble("y", 0.0).toFloat(),
                ),
                sketch = o.optString("style") == "sketch",
            )
        }
    }
}
