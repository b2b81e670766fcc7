package br.com.ralvaza

/**
 * Endereço das fontes servidas pelo `WebViewAssetLoader`.
 */
const val FONT_HOST = "https://appassets.androidplatform.net/fonts/"
