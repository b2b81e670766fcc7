/*
 * Sorts tasks into due-date buckets relative to a given day and reports counts for the near-term
 * buckets.
 */
package br.com.ralvaza

import java.time.LocalDate

object TaskBuckets {
    enum class Bucket { Overdue, Today, Week, Later, NoDate }

    fun of(due: String, today: LocalDate): Bucket {
        // A due value that is not an ISO date, including an empty one, falls into NoDate.
        val d = runCatching { LocalDate.parse(due) }.getOrNull() ?: return Bucket.NoDate
        return when {
            d < today -> Bucket.Overdue
            d == today -> Bucket.Today
            // Week spans the seven days after today: today+7 is Week, and today+8 is Later.
            d <= today.plusDays(7) -> Bucket.Week
            else -> Bucket.Later
        }
    }

    fun group(tasks: List<NoteTodo>, today: LocalDate): List<Pair<Bucket, List<NoteTodo>>> {
        val grouped = tasks.groupBy { of(it.due, today) }
        // Output follows enum order and omits empty buckets.
        return Bucket.entries.mapNotNull { b -> grouped[b]?.let { b to it } }
    }

    fun counts(tasks: List<NoteTodo>, today: LocalDate): List<Pair<Bucket, Int>> =
        group(tasks, today)
            .filter { (b, _) -> b == Bucket.Overdue || b == Bucket.Today || b == Bucket.Week }
            .map { (b, ts) -> b to ts.size }
}
