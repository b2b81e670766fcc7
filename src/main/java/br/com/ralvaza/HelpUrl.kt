package br.com.ralvaza

/** Endereço da página de ajuda [page] no site, aberto na seção [section]. */
fun helpUrl(page: String, section: String): String =
    Vault.SITE + "/help/" + HelpPage.assetName(page) + "#" + section
