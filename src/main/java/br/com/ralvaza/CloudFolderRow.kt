package br.com.ralvaza

// Uma linha da lista de pastas: a pasta remota com o espaço local
// ligado a ela (null quando nenhum a segue).
data class CloudFolderRow(val cloud: CloudSpace, val follower: Space?)
