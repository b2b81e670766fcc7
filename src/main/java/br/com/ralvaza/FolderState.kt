package br.com.ralvaza

import android.content.Context
import java.io.File

/** O estado de uma pasta, consultado na nuvem. */
internal suspend fun folderState(context: Context, dir: File): CloudFolderState =
    Cloud.folderState(context, dir)
