package com.example.nejat

import com.example.nejat.ai.TacticalAiEngine
import com.example.nejat.ai.TriageCategory
import com.example.nejat.data.OperationalStatus
import com.example.nejat.data.TacticalUnit
import com.example.nejat.security.CryptoEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun unit(battery: Int = 100, connected: Boolean = true) =
        TacticalUnit("U-1", "Falcon", "r", batteryLevel = battery, isDataConnected = connected, phoneNumber = "0935")

    private fun judge(unit: TacticalUnit?, text: String, status: OperationalStatus = OperationalStatus.NORMAL) =
        TacticalAiEngine.evaluateUnitAndMessage(unit, text, status).run { listOf(category, urgencyScore, anomalyDetected, confidence) }

    @Test fun cryptoRoundTripsAndRefusesWrongKeysAndAlteredPackets() {
        val first = CryptoEngine.encryptPacket("""{"type":"SOS"} سلام""", "K1")
        val second = CryptoEngine.encryptPacket("""{"type":"SOS"} سلام""", "K1")
        assertNotEquals(first, second)
        assertEquals("""{"type":"SOS"} سلام""", CryptoEngine.decryptPacket(second, "K1").getOrThrow())
        assertTrue(CryptoEngine.decryptPacket(first, "K2").isFailure)
        val altered = first.replaceRange(20, 21, if (first[20] == 'A') "B" else "A")
        assertTrue(CryptoEngine.decryptPacket(altered, "K1").isFailure)
        assertTrue(CryptoEngine.decryptPacket("سلام", "K1").isFailure)
        assertTrue(CryptoEngine.decryptPacket("", "K1").isFailure)
    }

    @Test fun triageCategoriesFollowTheirOrder() {
        assertEquals(TriageCategory.MEDICAL_EVAC, judge(unit(), "SOS مجروح")[0])
        assertEquals(TriageCategory.TACTICAL_REINFORCEMENT, judge(unit(), "", OperationalStatus.SOS_CRITICAL)[0])
        assertEquals(TriageCategory.COMMS_OUTAGE, judge(unit(), "ارسال با SMS")[0])
        assertEquals(TriageCategory.COMMS_OUTAGE, judge(unit(connected = false), "")[0])
        assertEquals(TriageCategory.LOGISTICS_SUPPLY, judge(unit(battery = 19), "")[0])
        assertEquals(TriageCategory.LOGISTICS_SUPPLY, judge(null, "", OperationalStatus.NEED_SUPPORT)[0])
        assertEquals(TriageCategory.ROUTINE_CHECK, judge(unit(battery = 20), "")[0])
    }

    @Test fun urgencyFloorsBumpsCapAndConfidenceBands() {
        assertEquals(listOf(TriageCategory.ROUTINE_CHECK, 10, false, 0.92f), judge(null, "گزارش"))
        assertEquals(listOf(TriageCategory.MEDICAL_EVAC, 100, true, 0.96f), judge(unit(battery = 5), "زخمی"))
        assertEquals(listOf(TriageCategory.TACTICAL_REINFORCEMENT, 100, true, 0.96f), judge(unit(connected = false), "کمک"))
        assertEquals(listOf(TriageCategory.COMMS_OUTAGE, 35, true, 0.92f), judge(unit(battery = 10, connected = false), ""))
        assertEquals(listOf(TriageCategory.LOGISTICS_SUPPLY, 75, true, 0.88f), judge(null, "", OperationalStatus.NEED_SUPPORT))
        assertEquals(listOf(TriageCategory.ROUTINE_CHECK, 40, false, 0.92f), judge(null, "", OperationalStatus.MISSION_ACTIVE))
    }
}
