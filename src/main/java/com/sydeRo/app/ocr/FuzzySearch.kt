/*
 * Scores how well a query appears inside OCR text that may carry inserted, dropped or substituted
 * characters. match strips spacing characters, accepts exact containment at once, then tries a
 * subsequence score computed from several start positions. Only when that score is below the
 * threshold and the query has at least four characters does it fall back to the longest contiguous
 * query segment found in the text. searchAndRank runs match over every candidate's text and
 * returns the matched ones sorted by score, best first.
 */
package com.sydeRo.app.ocr

/**
 * 模糊搜索算法
 * 支持OCR识别错误的模糊匹配
 */
object FuzzySearch {

    /**
     * 模糊匹配结果
     * @param score 匹配分数 0-1
     * @param matched 是否匹配成功
     */
    data class MatchResult(val score: Float, val matched: Boolean)

    /**
     * 计算模糊匹配分数
     * 使用改进的滑动窗口算法 + 子串分段匹配作为后备
     */
    fun match(query: String, ocrText: String, threshold: Float = 0.7f): MatchResult {
        if (query.isBlank() || ocrText.isBlank()) return MatchResult(0f, false)

        /**
         * All whitespace is removed from the query, but the OCR side keeps ordinary spaces and
         * tabs, so those spaces still count as noise during scoring.
         */
        val cleanQuery = query.replace(Regex("[\\s\\n\\r\\u00A0\\u3000]"), "")
        val cleanOcr = ocrText.replace(Regex("[\\n\\r\\u00A0\\u3000]"), "")

        if (cleanQuery.isEmpty()) return MatchResult(0f, false)
        /**
         * A single-character query has no room for fuzziness, so only plain containment decides
         * the result.
         */
        if (cleanQuery.length < 2) {
            return if (cleanOcr.contains(cleanQuery)) MatchResult(1f, true) else MatchResult(0f, false)
        }

        // 精确子串匹配快速通道
        if (cleanOcr.contains(cleanQuery)) return MatchResult(1f, true)

        val slidingScore = slidingWindowMatch(cleanQuery, cleanOcr)

        // 先判断滑动窗口是否已足够
        if (slidingScore >= threshold) return MatchResult(slidingScore, true)

        // 滑动窗口不够时，尝试子串分段匹配（应对插入噪音场景）
        if (cleanQuery.length >= 4) {
            val segScore = subSegmentMatch(cleanQuery, cleanOcr)
            // The reported score is scaled down, so a segment score of 0.75 is returned as about
            // 0.64 and can fall below the threshold even though matched is true.
            if (segScore >= threshold) return MatchResult(segScore * 0.85f, true)
        }

        /**
         * On failure the sliding-window score is returned, even when a segment score was computed.
         */
        return MatchResult(slidingScore, false)
    }

    /**
     * 子串分段匹配
     * 从长到短取 query 的连续子串，以在 ocrText 中找到的最长子串占 query 长度的比例为分数
     * 对插入噪音有韧性（噪音只破坏部分段落）
     */
    private fun subSegmentMatch(query: String, ocrText: String): Float {
        var bestScore = 0f
        val minSeg = 3

        // Lengths start at query.length - 1 because match already tested the whole query. A
        // four-character query only tries three-character segments, which score 0.75.
        for (segLen in (query.length - 1) downTo minSeg) {
            // 滑动子串窗口
            for (startIdx in 0..(query.length - segLen)) {
                val seg = query.substring(startIdx, startIdx + segLen)
                if (ocrText.contains(seg)) {
                    val score = segLen.toFloat() / query.length
                    if (score > bestScore) bestScore = score
                    if (bestScore >= 0.9f) return bestScore
                }
            }
            // Checked after each full length tier. For a 10-character query, the first hit at
            // length 8 scores 0.8 and stops the search.
            if (bestScore >= 0.7f) return bestScore
        }
        return bestScore
    }

    /**
     * 滑动窗口模糊匹配
     * 在OCR文本中寻找最佳匹配位置
     * 支持字符插入/删除（OCR常见噪音：逗号、空格、换行等）
     */
    private fun slidingWindowMatch(query: String, ocrText: String): Float {
        val qLen = query.length
        if (qLen == 0) return 0f

        var maxScore = 0f

        for (start in ocrText.indices) {
            // A position is tried only if it holds query[0], or if query[1] appears within the
            // next three characters (counting the current one). This allows for a dropped first
            // character.
            if (ocrText[start] != query[0]) {
                if (qLen <= 1 || start + 1 >= ocrText.length ||
                    !(start until minOf(start + 3, ocrText.length)).any { ocrText[it] == query[1] }
                ) continue
            }

            val score = matchFromPosition(query, ocrText, start)
            if (score > maxScore) {
                maxScore = score
                if (maxScore >= 0.95f) break
            }
        }

        return maxScore
    }

    /**
     * 从指定位置开始做模糊子序列匹配
     * 允许OCR噪音字符插入（逗号、空格等）和少量字符替换
     */
    private fun matchFromPosition(query: String, ocrText: String, startOcr: Int): Float {
        var qIdx = 0
        var oIdx = startOcr
        var matchedChars = 0
        var maxConsecutive = 0
        var currentConsecutive = 0
        var totalConsecutiveBonus = 0f
        var skipCount = 0
        val maxSkipPerChar = 4
        // Example skip budgets: length 10 gives 8, length 2 is raised to 3, and length 30 is
        // capped at 15.
        val maxTotalSkip = (query.length * 0.8f).toInt().coerceIn(3, 15)

        while (qIdx < query.length && oIdx < ocrText.length) {
            if (ocrText[oIdx] == query[qIdx]) {
                matchedChars++
                currentConsecutive++
                if (currentConsecutive > maxConsecutive) maxConsecutive = currentConsecutive
                qIdx++
                oIdx++
            } else {
                if (currentConsecutive > 0) {
                    totalConsecutiveBonus += currentConsecutive * currentConsecutive
                    currentConsecutive = 0
                }

                var found = false
                // Looks up to four OCR characters ahead for the current query character. The
                // skipped characters are charged to the budget, and the found character is
                // consumed.
                for (skip in 1..maxSkipPerChar) {
                    if (oIdx + skip < ocrText.length && ocrText[oIdx + skip] == query[qIdx]) {
                        skipCount += skip
                        oIdx += skip + 1
                        matchedChars++
                        currentConsecutive = 1
                        qIdx++
                        found = true
                        break
                    }
                }

                // The query character is treated as missing. oIdx does not move, so the next query
                // character is compared at the same OCR position.
                if (!found) {
                    qIdx++
                }

                if (skipCount > maxTotalSkip) break
            }
        }

        // flush trailing consecutive run
        if (currentConsecutive > 0) {
            totalConsecutiveBonus += currentConsecutive * currentConsecutive
            if (currentConsecutive > maxConsecutive) maxConsecutive = currentConsecutive
        }

        // Components:
        // 1. Coverage: matched / queryLen (0-1)
        // 2. Span compactness: 1 = each query char in a separate OCR position (no OCR noise inserted); < 1 = OCR noise present. Uses oIdx (end of consumed OCR range) so it correctly penalizes noise INSIDE the query's span, not just ahead of it.
        // 3. Longest consecutive run: rewards solid continuous matches
        val coverage = matchedChars.toFloat() / query.length
        // The span can be zero when no OCR character was consumed, so it is floored at 1 to avoid
        // dividing by zero.
        val span = (oIdx - startOcr).toFloat().coerceAtLeast(1f)
        val compactness = (query.length.toFloat() / span).coerceAtMost(1f)
        val continuityBonus = maxConsecutive.toFloat() / query.length

        // Example: query "abcd" starting at index 0 of "ab,cd" gives coverage 1, span 5,
        // compactness 0.8 and longest run 2, so the score is 0.5 + 0.2 + 0.125 = 0.825.
        return coverage * 0.5f + compactness * 0.25f + continuityBonus * 0.25f
    }

    /**
     * 搜索并排序结果
     */
    fun <T> searchAndRank(
        query: String,
        candidates: List<T>,
        getText: (T) -> String?,
        threshold: Float = 0.7f
    ): List<Pair<T, Float>> {
        if (query.isBlank()) return emptyList()

        val results = candidates.mapNotNull { item ->
            val text = getText(item) ?: return@mapNotNull null
            val result = match(query, text, threshold)
            if (result.matched) item to result.score else null
        }
        // The sort is stable, so candidates with equal scores keep their input order.
        return results.sortedByDescending { it.second }
    }
}
