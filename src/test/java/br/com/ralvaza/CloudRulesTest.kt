/*
 * Exercises the cloud onboarding rules without a network. CloudActivation runs against a gateway
 * that refuses and records every onboarding call, so each check reads both the state a step
 * returns and the exact calls it made. The other tests call the rule objects directly. These cover
 * the passphrase check and strength meter, the HTTP transport limits and server choice, and how
 * service codes and JSON replies become errors and steps.
 */
package br.com.ralvaza

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream

/** The rules under the cloud onboarding up to the service's refusal. */
@RunWith(RobolectricTestRunner::class)
class CloudRulesTest {
    /** A service that refuses every onboarding request, as the subscription service here does. */
    private class Refusing(private val state: CloudAccountStatus = CloudAccountStatus.NO_ACCOUNT) : CloudGateway {
        /**
         * Each gateway call appends a line here, in call order. The tests compare the whole list,
         * so a call made early, twice or not at all fails them.
         */
        val calls = mutableListOf<String>()
        /**
         * Every refusal carries NO_ACCOUNT whatever state the constructor was given; only
         * accountState reports that state.
         */
        private fun no(code: String) = CloudStep(code, CloudAccountStatus.NO_ACCOUNT)
        override suspend fun startTrial(deviceName: String) = no("trial_paused").also { calls += "trial $deviceName" }
        override suspend fun activate(code: String, phrase: String, deviceName: String) =
            no("license_no_subscription").also { calls += "activate $code $deviceName" }
        override suspend fun pairClaim(qr: String, deviceName: String) = no("refused").also { calls += "pair $qr" }
        /**
         * The constructor's state decides where a refused plan code lands. NO_ACCOUNT keeps the
         * Code stage, while NEEDS_PROOF moves the flow to Proof.
         */
        override suspend fun accountState() = CloudAccountState(CloudCode.OK, state).also { calls += "state" }
        /**
         * These throw IllegalStateException, so a flow that carries on past a refusal fails the
         * test instead of passing quietly.
         */
        override suspend fun accountCode() = error("no account here")
        override suspend fun checkPhrase(phrase: String) = error("past the refusal")
        override suspend fun init(phrase: String, recoveryCode: String, termVersion: String) = error("past the refusal")
        override suspend fun unlock(phrase: String, recoveryCode: String) = error("no account here")
        override suspend fun recoveryRequest(recoveryCode: String) = error("no account here")
        override suspend fun recoveryStatus() = error("no account here")
        override suspend fun recoveryContinue() = error("no account here")
        override suspend fun recoveryCancel() = error("no account here")
        override suspend fun recoveryFinish(phrase: String, recoveryCode: String) = error("no account here")
        override suspend fun account() = error("no account here")
        override suspend fun stop() = error("no account here")
        override fun cancel() {}
    }

    @Test
    fun onboardingStepsNeedANameAndAllTermsAndEveryRefusalLandsOnItsStageWithItsError() = runBlocking {
        val api = Refusing()
        val flow = CloudActivation(api)
        // A name that is blank once trimmed makes both choices hand back the very same state
        // object, not just an equal one.
        val blank = ActState(deviceName = "  ")
        assertSame(blank, flow.chooseTrial(blank))
        assertSame(blank, flow.chooseCode(blank))
        // The padded name reaches the service trimmed, as the recorded trial call below shows.
        var st = flow.chooseTrial(ActState(deviceName = " Pixel "))
        assertEquals(ActStage.Terms, st.stage)
        // Index 4 is past the four terms boxes (0 to 3), so nothing changes.
        assertSame(st, flow.toggleCheck(st, 4))
        for (i in 0 until 3) st = flow.toggleCheck(st, i)
        assertSame(st, flow.acceptTerms(st)) // three of four: nothing asked of the service
        assertEquals(emptyList<String>(), api.calls)
        // Ticks box 3, then unticks and reticks box 0. Toggling flips a box, and all four end up
        // ticked.
        st = flow.toggleCheck(flow.toggleCheck(flow.toggleCheck(st, 3), 0), 0)
        // Starting from busy = true shows that the refusal clears busy as well as started.
        val refused = flow.acceptTerms(st.copy(busy = true))
        assertEquals(listOf("trial Pixel"), api.calls)
        assertEquals(ActStage.Choose, refused.stage)
        assertEquals(ActError(ErrorKind.TrialPaused), refused.error)
        assertEquals(false to false, refused.started to refused.busy)
        // Back: terms to the choice, unless the trial started; the choice itself has nowhere to go.
        assertEquals(ActStage.Choose, flow.back(st)!!.stage)
        assertNull(flow.back(st.copy(started = true)))
        assertNull(flow.back(refused))
        // The plan code: refused, the account state decides where it lands.
        val code = flow.activate(flow.chooseCode(ActState(deviceName = "Pixel")), "  ABCD-1234 ", "")
        assertEquals(ActStage.Code to ActError(ErrorKind.Subscription), code.stage to code.error)
        // drop(1) skips the trial call recorded earlier on the same gateway.
        assertEquals(listOf("activate ABCD-1234 Pixel", "state"), api.calls.drop(1))
        // The same refused code, sent to a gateway that reports NEEDS_PROOF, sends the flow to
        // Proof instead.
        assertEquals(ActStage.Proof, CloudActivation(Refusing(CloudAccountStatus.NEEDS_PROOF)).activate(code, "x", "").stage)
        // Pairing falls back to the choice.
        val pair = flow.pair(ActState(stage = ActStage.Pairing, deviceName = "Pixel"), "ralvaza://sync/pair?x")
        assertEquals(ActStage.Choose to ActError(ErrorKind.PairRefused), pair.stage to pair.error)
    }

    @Test
    fun phraseIsCheckedNormalisedByCodePointsAndTheMeterFollowsTheVerdict() {
        val r = PhraseRules
        // Once trimmed, both entries agree and hold ten characters, below the minimum. The verdict
        // is therefore TooShort rather than Mismatch.
        assertEquals(PhraseRules.Check.TooShort, r.check("  eleven chr  ", "eleven chr"))
        // Each emoji is one code point but two UTF-16 chars. Eleven of them make 22 chars yet are
        // still TooShort, so length is counted in code points, and twelve is the least that
        // passes.
        assertEquals(PhraseRules.Check.TooShort, r.check("😀".repeat(11), "😀".repeat(11)))
        assertEquals(PhraseRules.Check.Ok, r.check("😀".repeat(12), "😀".repeat(12)))
        // The same letters, composed and decomposed, with spaces around: one phrase.
        assertEquals(PhraseRules.Check.Ok, r.check("café com leite ", " cafe\u0301 com leite"))
        // Case is not folded: a single capital E makes a Mismatch.
        assertEquals(PhraseRules.Check.Mismatch, r.check("café com leite", "café com leitE"))
        val m = PhraseMeters
        fun s(v: String, score: Int = 2) = CloudPhraseStrength(v, score)
        // An unfilled field shows Empty even with a verdict at hand, and a missing verdict shows
        // Empty even when the field is filled.
        assertEquals(PhraseMeter.Empty, m.of(s("ok"), filled = false))
        assertEquals(PhraseMeter.Empty, m.of(null, filled = true))
        // A verdict other than ok picks its meter by name, and unknown verdicts fall to Weak. The
        // score of 4 is ignored for all of them.
        assertEquals(
            listOf(PhraseMeter.Short, PhraseMeter.Common, PhraseMeter.Simple, PhraseMeter.Weak, PhraseMeter.Weak),
            listOf("too_short", "too_common", "too_simple", "too_weak", "unknown").map { m.of(s(it, 4), true) },
        )
        // Only an ok verdict lets the score choose: 3 gives Strong and 4 gives VeryStrong.
        assertEquals(PhraseMeter.Strong to PhraseMeter.VeryStrong, m.of(s("ok", 3), true) to m.of(s("ok", 4), true))
        // Fill is 0 when the field is unfilled. When filled, score 0 still shows 0.25, score 3
        // shows 0.75 and score 9 is held at 1.
        assertEquals(listOf(0f, 0.25f, 0.75f, 1f), listOf(m.fill(s("ok", 3), false), m.fill(s("too_short", 0), true),
            m.fill(s("ok", 3), true), m.fill(s("ok", 9), true)))
        // A failed check never passes for a good phrase.
        assertEquals(CloudPhraseStrength("too_weak", 0), CloudJson.phrase("""{"code":"network","verdict":"ok","score":4}"""))
        assertEquals(CloudPhraseStrength("too_weak", 0), CloudJson.phrase("""{"code":"ok"}"""))
    }

    @Test
    fun transportOpensOnlyHttpsOrLoopbackAndTheServerSettingHoldsOnlyInDebugBuilds() {
        val h = CloudHttpRules
        assertEquals(
            listOf(true, false, true, true, true, true, false, false, false),
            listOf("https" to "sync.app.example", "https" to "", "http" to "127.0.0.1", "HTTP" to "LOCALHOST",
                "http" to "[::1]", "http" to "::1", "http" to "10.0.2.2", "file" to "x", null to "x").map { h.allowed(it.first, it.second) },
        )
        // Worked cases: 30000 and 10000 give 10000. A zero or negative value is passed over for
        // the other, so (30000, 0) gives 30000 and (-1, 10000) gives 10000. When neither value is
        // positive the result is 0.
        assertEquals(listOf(10_000, 30_000, 10_000, 0), listOf(h.socketTimeout(30_000, 10_000), h.socketTimeout(30_000, 0),
            h.socketTimeout(-1, 10_000), h.socketTimeout(0, -5)))
        // Text that is not a JSON array yields no headers.
        assertEquals(emptyList<Pair<String, String>>(), h.parseHeaders("not json"))
        // Only two-string entries with a non-empty name survive. A value containing a comma stays
        // one value, an empty value is kept, and the name's case is left alone.
        assertEquals(listOf("A" to "1, 2", "b" to ""),
            h.parseHeaders("""[["A","1, 2"],["x"],"y",["","z"],["b",""],["c","d","e"]]"""))
        // The null key that holds the status line is dropped and names are lower-cased. Each value
        // becomes its own pair, in order.
        assertEquals("""[["set-cookie","a"],["set-cookie","b"]]""",
            h.headersJson(linkedMapOf(null to listOf("HTTP/1.1 200"), "Set-Cookie" to listOf("a", "b"))))

        val got = java.io.ByteArrayOutputStream()
        val sink = object : CloudHttp.BodySink {
            // Returning true asks pump to keep reading; every chunk is copied into got.
            override fun write(buf: ByteArray, len: Int) = true.also { got.write(buf, 0, len) }
        }
        fun body(n: Int) = ByteArrayInputStream(ByteArray(n))
        // A deadline sixty seconds ahead on the System.nanoTime clock, far enough away not to
        // trip.
        val later = System.nanoTime() + 60_000_000_000
        // The second argument is the size limit, and the last is the length the body is expected
        // to have.
        assertNull(h.pump(body(100), 100, later, sink, 100)) // exactly the limit passes
        assertEquals(100, got.size())
        // A 101-byte body over a 100-byte limit fails with this message.
        assertEquals("response too large", h.pump(body(101), 100, later, sink))
        assertEquals(100, got.size()) // refused before the sink saw it
        assertNull(h.pump(body(200_000), 0, later, sink)) // no limit
        // The body ends at 150 bytes while 200 are expected, and this is reported as network.
        assertEquals("network", h.pump(body(150), 0, later, sink, 200))
        // A deadline already past gives timeout.
        assertEquals("timeout", h.pump(body(10), 0, System.nanoTime() - 1, sink))
        // A sink that returns false stops the read with aborted.
        assertEquals("aborted", h.pump(body(10), 0, later, object : CloudHttp.BodySink {
            override fun write(buf: ByteArray, len: Int) = false
        }))

        val s = CloudSetup
        // A non-debug build ignores the setting and uses the production server.
        assertEquals(CloudSetup.PRODUCTION_SERVER, s.server(false, "http://127.0.0.1:8080"))
        // In a debug build the setting is trimmed first; staging selects the staging server.
        assertEquals(CloudSetup.STAGING_SERVER, s.server(true, " staging "))
        // A loopback http URL is kept as given, minus its spaces.
        assertEquals("http://127.0.0.1:8080", s.server(true, " http://127.0.0.1:8080 "))
        // Every other value falls back to production: a non-loopback host, another scheme, a
        // non-URL, a blank or null.
        assertEquals(listOf(CloudSetup.PRODUCTION_SERVER), listOf("http://10.0.2.2:8080", "ftp://127.0.0.1", "nada", " ", null)
            .map { s.server(true, it) }.distinct())
    }

    @Test
    fun serviceCodesMapToTheirErrorsAndARefusalReplyParsesWithoutAnAccount() {
        val e = CloudErrors
        // ok and cancelled produce no error.
        assertNull(e.of("ok"))
        assertNull(e.of("cancelled"))
        // Several codes share a kind: both network codes give Network, and all three subscription
        // codes give Subscription.
        assertEquals(
            listOf(ErrorKind.Network, ErrorKind.Network, ErrorKind.TrialUsed, ErrorKind.TrialPaused, ErrorKind.TrialNetwork,
                ErrorKind.Subscription, ErrorKind.Subscription, ErrorKind.Subscription, ErrorKind.InvalidCode, ErrorKind.OldClient),
            listOf("network", "no_transport", "trial_install", "trial_paused", "trial_network", "license_no_subscription",
                "subscription_inactive", "read_only", "license_wrong_product", "newer_version").map { e.of(it)!!.kind },
        )
        // The same invalid_code becomes PairInvalid when it answers a pairing claim.
        assertEquals(ErrorKind.InvalidCode to ErrorKind.PairInvalid, e.of("invalid_code")!!.kind to e.of("invalid_code", pair = true)!!.kind)
        // unauthorized during pairing reads as an invalid code.
        assertEquals(ErrorKind.InvalidCode, e.of("unauthorized", pair = true)!!.kind)
        // The recoveries detail turns a plain rate limit into the recovery limit.
        assertEquals(ErrorKind.RateLimited to ErrorKind.RecoveryLimit,
            e.of("rate_limited")!!.kind to e.of("rate_limited", detail = "recoveries")!!.kind)
        // An unknown code falls back to Generic and keeps the raw code as its detail.
        assertEquals(ActError(ErrorKind.Generic, "not_found"), e.of("not_found"))

        // A retryAfter that is not a number becomes -1, and the state string no_account becomes
        // NO_ACCOUNT.
        val step = CloudJson.step("""{"code":"trial_paused","state":"no_account","retryAfter":"soon"}""")
        assertEquals(CloudStep("trial_paused", CloudAccountStatus.NO_ACCOUNT, -1), step)
        assertTrue(!step.ok)
        // A reply that is not JSON becomes an internal step in the UNKNOWN state.
        assertEquals(CloudStep("internal", CloudAccountStatus.UNKNOWN), CloudJson.step("<html>"))
        assertEquals(30L, CloudJson.step("""{"code":"rate_limited","retryAfter":30}""").retryAfter)
    }
}
