/*
 * Tests Regions.search on the app's bundled region list. Prefix matches must come before names
 * that only contain the query, and a query of one letter, after surrounding spaces are trimmed,
 * must return nothing.
 */
package app.sendi.chat

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RegionsTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test fun searchPutsPrefixHitsBeforeContainsHits() {
        assertEquals(listOf("Serang", "Semarang", "Jakarta Selatan", "Tangerang Selatan"),
            Regions.search(ctx, "Se").map { it.name })
    }

    @Test fun oneLetterQueryListsNothing() {
        // The query " b " is still one letter once its spaces are trimmed, so no names are listed.
        assertEquals(emptyList<Region>(), Regions.search(ctx, " b "))
    }
}
