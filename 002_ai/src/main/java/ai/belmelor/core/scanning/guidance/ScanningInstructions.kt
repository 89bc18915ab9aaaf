package ai.belmelor.core.scanning.guidance

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Manages the visual instructions displayed during the scanning process.
 *
 * This component handles sequencing and timing of user instructions but doesn't
 * include UI. The UI layer will observe these instructions and
 * render them appropriately.
 */
class ScanningInstructions {
    // Define instruction sequence with display durations
    val instructions = listOf(
        Instruction("Tap to scan shipment", fullScreenDuration = 0L, autoContinueDelay = null),
        Instruction("Walk around shipment in a circle", fullScreenDuration = null, autoContinueDelay = 12000L),
        Instruction("Tap button to finish", fullScreenDuration = null, autoContinueDelay = 5000L)
    )
    private val scope = CoroutineScope(Dispatchers.Main)
    private val TAG = "ScanningInstructions"
    data class Instruction(
        val message: String,
        val fullScreenDuration: Long?, // How long to show full screen (ms), null = stay until tapped
        val autoContinueDelay: Long? = null // When to auto-continue from top-right (ms), null = no auto-continue
    )
    // State management
    private val _currentInstructionIndex = MutableStateFlow<Int?>(if (instructions.isNotEmpty()) 0 else null)
    /**
     * Indices outside the list map to null. The upstream stays alive for 5000 ms after the last
     * subscriber leaves.
     */
    val currentInstruction: StateFlow<Instruction?> = _currentInstructionIndex
        .map { index -> index?.let { instructions.getOrNull(it) } }
        .stateIn(scope, SharingStarted.WhileSubscribed(5000L), null)
    private val _instructionLog = MutableStateFlow<List<String>>(emptyList())
    val instructionLog: StateFlow<List<String>> = _instructionLog.asStateFlow()
    private var isActive = false
    private var autoAdvanceJob: Job? = null

    /**
     * Start the instruction sequence from the first instruction
     */
    fun beginInstructions() {
        // Repeat calls do not restart the sequence.
        if (isActive) {
            return
        }
        isActive = true
        _currentInstructionIndex.value = 0
        scheduleAutoAdvance()
    }

    /**
     * Respond to user tapping on an instruction
     */
    fun onInstructionTapped() {
        if (!isActive) {
            return
        }

        nextInstruction()
    }

    /**
     * Advance to the next instruction
     */
    fun nextInstruction() {
        // A null index becomes 1, not 0. There is no upper bound, so past the last instruction
        // currentInstruction turns null and no timer is scheduled.
        _currentInstructionIndex.update { (it ?: 0) + 1 }
        scheduleAutoAdvance()
    }

    /**
     * Schedule automatic advance based on instruction's timing configuration
     */
    private fun scheduleAutoAdvance() {
        // Cancelling first keeps at most one pending timer, so a tap during a wait advances only
        // once.
        autoAdvanceJob?.cancel()

        val currentIndex = _currentInstructionIndex.value ?: return
        val instruction = instructions.getOrNull(currentIndex) ?: return

        // Only set up auto-advance if there's a delay specified
        instruction.autoContinueDelay?.let { delayMillis ->
            autoAdvanceJob = scope.launch {
                // For example, index 1 advances to 2 after 12000 ms, and index 2 moves past the
                // end after 5000 ms more.
                delay(delayMillis)
                nextInstruction()
            }
        }
    }

    /**
     * End the instruction sequence
     */
    fun endInstructions() {
        isActive = false
        autoAdvanceJob?.cancel()
        _currentInstructionIndex.value = null
    }

    /**
     * Add message to instruction log
     */
    fun addToLog(message: String) {
        // A new list is assigned so the StateFlow sees an unequal value and emits.
        val currentLog = _instructionLog.value.toMutableList()
        currentLog.add(message)

        // Keep only last 5 messages
        if (currentLog.size > 5) {
            // The size is at most 6 here, so one removal keeps the last five.
            currentLog.removeAt(0)
        }

        _instructionLog.value = currentLog
    }

    /**
     * Check if instructions are currently active
     */
    fun isDisplaying(): Boolean {
        return isActive
    }
}
