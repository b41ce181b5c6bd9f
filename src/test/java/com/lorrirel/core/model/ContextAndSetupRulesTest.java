package com.lorrirel.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lorrirel.core.api.model.ConfigurationParameters;

public class ContextAndSetupRulesTest {

    @Test
    public void contextStringsRoundTripAndCompare() {
        Context space = Context.fromString("space:ABC");
        assertEquals("ABC", space.getSpaceKey());
        assertEquals("space:ABC", space.asString());
        assertEquals("name:Factory Settings", Context.FACTORY_SETTINGS.asString());
        assertTrue(Context.fromString("name:Factory Settings").isFactorySettings());
        assertTrue(Context.same(Context.byName("x"), Context.byName("x")));
        assertFalse(Context.same(space, Context.bySpace("ABD")));
        assertFalse(Context.same(space, null));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aContextStringWithoutPrefixIsRefused() {
        Context.fromString("ABC");
    }

    @Test
    public void setupIsRequiredUntilPrivacyIsAcceptedAndTheBuildIsSaved() {
        ConfigurationParameters config = ConfigurationParameters.newInstance();
        assertTrue(config.isSetupRequired());
        config.setPrivacyPolicyAcceptedBy("admin");
        assertTrue(config.isSetupRequired());
        config.setSavedBuildNumber(1);
        assertFalse(config.isSetupRequired());
    }
}
