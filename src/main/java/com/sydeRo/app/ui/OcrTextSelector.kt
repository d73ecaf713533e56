package com.sydeRo.app.ui

import com.sydeRo.app.data.db.entities.MistakeWithTag

/** 选取 OCR 文本（供模糊搜索使用）。 */
internal val OcrTextSelector = { item: MistakeWithTag -> item.mistake.ocrText }
