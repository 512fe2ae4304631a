/*
 * Finds test cases that both failed and passed on the same revision, profile and selection. Each
 * observation is keyed by those three values plus a case name, and every group holding at least
 * one failure and one pass yields one finding.
 */
package com.altatix.unittests

import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestCase

object OutcomeChanges {
  private data class Key(val revision: String, val profile: UnitTestProfile, val selected: List<String>, val case: String)

  fun findMixedOutcomes(attempts: List<UnitTestAttempt>): List<TestHealthFinding> {
    val grouped = linkedMapOf<Key, MutableList<Pair<UnitTestAttempt, TestCase>>>()
    attempts.forEach { attempt ->
      val revision = attempt.revision ?: return@forEach
      // Attempts without a revision or with any other status contribute nothing.
      if (attempt.status != "passed" && attempt.status != "failed") return@forEach
      attempt.cases
        .orEmpty()
        .groupBy { it.selector ?: "${it.suite} › ${it.name}" }
        .forEach { (case, cases) ->
          val one = cases.singleOrNull() ?: return@forEach
          if (one.status == CaseStatus.SKIPPED) return@forEach
          grouped.getOrPut(Key(revision, attempt.profile, attempt.selected, case)) { mutableListOf() } +=
            (attempt to one)
        }
    }
    return grouped.mapNotNull { (key, observations) ->
      val failed = observations.firstOrNull { it.second.status == CaseStatus.FAILED } ?: return@mapNotNull null
      val passed = observations.firstOrNull { it.second.status == CaseStatus.PASSED } ?: return@mapNotNull null
      TestHealthFinding(
        "Mixed outcomes",
        failed.second.file.orEmpty(),
        failed.second.line ?: 1,
        "${key.case} failed in ${failed.first.id} and passed in ${passed.first.id}",
        "The same command on clean commit ${key.revision} produced both outcomes. Check ordering, inputs and environment before changing this test.",
      )
    }
  }
}
