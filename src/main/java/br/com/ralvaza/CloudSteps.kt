/*
 * Chooses a journey from the current stage and places the stage within that journey's step list.
 * flowAfter picks the flow, then plan maps the stage to a step and finds its index; recovery
 * builds a separate plan from the forgot flag and recovery view.
 */
package br.com.ralvaza

/**
 * Maps onboarding stages to the steps shown in the UI.
 *
 * One stage usually maps to one step, but several stages can share a step.
 */
object CloudSteps {
    /** Steps of the new-account journey, in order. */
    private val NEW: List<ActStep> = listOf(
        ActStep.Start,
        ActStep.Terms,
        ActStep.Password,
        ActStep.Kit,
        ActStep.Folder,
    )

    /**
     * Existing accounts skip terms and kit, so Terms or Recovery stages yield no plan with this
     * list.
     */
    private val EXISTING: List<ActStep> = listOf(ActStep.Start, ActStep.Password, ActStep.Folder)

    private val PAIR: List<ActStep> = listOf(ActStep.Start, ActStep.Folder)

    private val RECOVERY: List<ActStep> = listOf(
        ActStep.RecoveryKey,
        ActStep.RecoveryWait,
        ActStep.NewPassword,
        ActStep.NewKit,
    )

    /** Which journey a stage belongs to; [ActStage.Done] keeps [previous]. */
    fun flowAfter(stage: ActStage, previous: CloudFlow): CloudFlow = when (stage) {
        // Recovery counts as part of the new-account journey.
        ActStage.Terms, ActStage.Phrase, ActStage.Recovery -> CloudFlow.NewAccount
        ActStage.Code, ActStage.Proof -> CloudFlow.Existing
        ActStage.Pairing -> CloudFlow.Pair
        ActStage.Choose -> CloudFlow.NewAccount
        ActStage.Done -> previous
    }

    /**
     * The steps of [flow] and the index of the step for [stage], or null
     * when that flow has no such step.
     */
    fun plan(stage: ActStage, flow: CloudFlow): ActStepPlan? {
        val steps = when (flow) {
            CloudFlow.NewAccount -> NEW
            CloudFlow.Existing -> EXISTING
            CloudFlow.Pair -> PAIR
        }
        val current = when (stage) {
            ActStage.Terms -> ActStep.Terms
            ActStage.Phrase, ActStage.Proof -> ActStep.Password
            ActStage.Recovery -> ActStep.Kit
            ActStage.Done -> ActStep.Folder
            ActStage.Choose, ActStage.Code, ActStage.Pairing -> ActStep.Start
        }
        // Example: Proof in Existing maps to Password at index 1; Terms in Pair is absent, so the
        // result is null.
        val index = steps.indexOf(current)
        return if (index < 0) null else ActStepPlan(steps, index)
    }

    /**
     * The plan for the account-recovery steps, or null when no recovery
     * view is open and the password was not forgotten.
     */
    fun recovery(forgot: Boolean, view: RecoveryView?): ActStepPlan? {
        val current = when {
            // A non-null view takes priority over forgot; any view other than Opened means
            // waiting.
            view == RecoveryView.Opened -> ActStep.NewPassword
            view != null -> ActStep.RecoveryWait
            forgot -> ActStep.RecoveryKey
            else -> return null
        }
        // current is always one of the first three entries, so the index is 0 to 2 and never -1.
        return ActStepPlan(RECOVERY, RECOVERY.indexOf(current))
    }
}
