package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class EmulatorDetectorTest {

    @Test
    public void buildValueFromAListFlagsTheDevice() throws Exception {
        Session session = new Session(Session.release());
        // The x_ prefix shows the list value only needs to be contained in the product, not equal
        // to it.
        ShadowBuild.setProduct("x_" + Constants.PRODUCTS[1]);
        new EmulatorDetector(session.runner, session.flags, session.sink).run(session.app);

        assertTrue(session.flag(FlagConstants.Flag.FALLBACK));
        assertEquals("SECONDARY", session.counters(FallbackKeyTask.FALLBACK_ALIAS));
        // Exactly one broadcast, the fallback tag, not the alias counted above.
        assertEquals(Collections.singletonList(FallbackKeyTask.FALLBACK_TAG), session.broadcasts());
    }

    @Test
    public void deviceRuleCriteriaFlagTheDeviceAndTheRuleIsReported() throws Exception {
        Session session = new Session(Session.release());
        // Both model and ABI are set, because a rule needs every criterion it names; see the next
        // test.
        ShadowBuild.setModel("DFD4DAC65BFCBD32");
        ShadowBuild.setSupportedAbis(new String[]{"F4A1C1"});
        EmulatorDetector detector = new EmulatorDetector(session.runner, session.flags, session.sink);

        JSONObject findings = Session.findings(() -> detector.run(session.app));
        assertTrue(session.flag(FlagConstants.Flag.FALLBACK));
        // The first matching rule's tag and criteria.
        assertEquals("C2F68FA132A7EB054C66", findings.getString("EFF192E2098EE7094575B4E1540FEAAA202D"));
        JSONObject rule = findings.getJSONObject("EAF89CE426AEFC154A7190FC492BF1A72B");
        assertEquals("F4A1C1", rule.getString("EFE982C000A2"));
        assertEquals("DFD4DAC65BFCBD32", rule.getString("E1F693E40E"));
    }

    @Test
    public void rulesNeedEveryCriterionTheySetOnEachReading() {
        DeviceRuleSet rules = new DeviceRuleSet();
        ShadowBuild.setModel("DFD4DAC65BFCBD32");
        // Asked twice to show that a reading leaves no state behind: the model alone never
        // matches.
        assertTrue(rules.matchingRules().isEmpty());
        assertTrue(rules.matchingRules().isEmpty());
        ShadowBuild.setSupportedAbis(new String[]{"F4A1C1"});
        // With the ABI also set, the one rule matches, and again on a second reading.
        assertEquals(1, rules.matchingRules().size());
        assertEquals(1, rules.matchingRules().size());
    }

    @Test
    public void plainDevicePasses() throws Exception {
        // Robolectric resets ShadowBuild between tests, so this device has the default build
        // values.
        Session session = new Session(Session.release());
        new EmulatorDetector(session.runner, session.flags, session.sink).run(session.app);

        assertFalse(session.flag(FlagConstants.Flag.FALLBACK));
        assertEquals("PRIMARY", session.counters(FallbackKeyTask.FALLBACK_ALIAS));
        assertTrue(session.broadcasts().isEmpty());
    }
}
