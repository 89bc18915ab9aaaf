/*
 * Records named timing stages against the moment the profiler is constructed and renders them as a
 * text Gantt chart. startStage stores a Stage keyed by name and returns a Handle whose stop sets
 * the end time, while trace wraps a block so that stop runs even if the block throws. dumpChart,
 * called afterwards, sorts the stages by start time, scales the timeline and logs one combined
 * string.
 */
package ai.belmelor.core.common

import ai.belmelor.core.common.extensions.toFixed
import kotlin.time.Clock

/**
 * Custom profiler that visualizes execution times
 * as a clean, column-aligned text Gantt chart.
 * Supports nested/overlapping profiling blocks.
 */
class PerformanceProfiler(
    private val sessionTitle: String,
    private val tag: String = "Profiler"
) {
    /**
     * Base instant for all offsets; epoch milliseconds are scaled to nanoseconds, so every
     * timestamp here has whole-millisecond resolution.
     */
    private val startTimeNs = Clock.System.now().toEpochMilliseconds() * 1_000_000L
    private val stages = mutableMapOf<String, Stage>()

    data class Stage(
        val name: String,
        val startNs: Long,
        var endNs: Long = 0L
    ) {
        val durationMs: Float get() = (endNs - startNs) / 1_000_000f
    }

    class Handle(private val stage: Stage) {
        fun stop() {
            // An endNs of 0 marks a stage as still running, and dumpChart relies on that.
            stage.endNs = Clock.System.now().toEpochMilliseconds() * 1_000_000L
        }
    }

    fun startStage(name: String): Handle {
        val s = Stage(name, Clock.System.now().toEpochMilliseconds() * 1_000_000L)
        // Keyed by name, so starting a stage with a name already used replaces the earlier entry.
        stages[name] = s
        return Handle(s)
    }

    /**
     * The finally block stops the stage whether the block returns or throws.
     */
    inline fun <T> trace(name: String, block: () -> T): T {
        val handle = startStage(name)
        return try {
            block()
        } finally {
            handle.stop()
        }
    }

    fun dumpChart(targetFullScaleMs: Float = 250f, chartWidth: Int = 40) {
        val totalEndNs = Clock.System.now().toEpochMilliseconds() * 1_000_000L
        val totalMs = (totalEndNs - startTimeNs) / 1_000_000f
        // With no stages nothing is logged, not even the header.
        if (stages.isEmpty()) return

        // Dynamic scaling: expand the scale if total time exceeds target scale
        var effectiveMaxMs = targetFullScaleMs.coerceAtLeast(1f)
        // Doubles the scale until the whole session fits; for example, a 250ms target and a 600ms
        // total give 500 and then 1000ms, which is 25ms per character at width 40.
        while (totalMs > effectiveMaxMs) {
            effectiveMaxMs *= 2f
        }
        
        val msPerChar = effectiveMaxMs / chartWidth

        val sb = StringBuilder()
        // The name column is as wide as the longest stage name but never narrower than 12
        // characters.
        val maxNameLen = stages.keys.maxOf { it.length }.coerceAtLeast(12)
        
        // Header info
        sb.append("\n=== $sessionTitle Trace Breakdown (Total: ${totalMs.toFixed(2)}ms | Scale: 0-${effectiveMaxMs.toFixed(0)}ms, ${msPerChar.toFixed(1)}ms/char) ===\n")
        
        // Initial header columns: Stage (variable width) | Duration (fixed 6 columns) | Chart Bar
        sb.append("Stage".padEnd(maxNameLen) + " | Duration | Execution Timeline (Gantt)\n")
        sb.append("-".repeat(maxNameLen + 11 + chartWidth + 5)).append("\n")

        // Sort stages by startNs so the printout chronological sequence is clean
        val sortedStages = stages.values.sortedBy { it.startNs }

        for (stage in sortedStages) {
            val stageStartMs = (stage.startNs - startTimeNs) / 1_000_000f
            val stageEndMs = if (stage.endNs > 0L) {
                (stage.endNs - startTimeNs) / 1_000_000f
            } else {
                // Stages that were never stopped are drawn up to the moment of the dump.
                totalMs
            }
            val durationMs = stageEndMs - stageStartMs

            // Isolate safe index bounds in the chart
            val startChar = ((stageStartMs / effectiveMaxMs) * chartWidth).toInt().coerceIn(0, chartWidth - 1)
            // Each stage gets at least one block; for example, 100 to 130ms on a 250ms scale at
            // width 40 fills characters 16 to 19.
            val endChar = ((stageEndMs / effectiveMaxMs) * chartWidth).toInt().coerceIn(startChar + 1, chartWidth)

            val bar = CharArray(chartWidth) { ' ' }
            for (i in startChar until endChar) {
                bar[i] = '█'
            }

            val barStr = bar.concatToString()
            // Right-aligned in six characters with one decimal, and toFixed drops a trailing zero,
            // so 12.0 prints as 12.
            val durationStr = durationMs.toFixed(1).padStart(6)
            sb.append("${stage.name.padEnd(maxNameLen)} | ${durationStr}ms | [$barStr]\n")
        }

        Log.d(tag, sb.toString())
    }
}
