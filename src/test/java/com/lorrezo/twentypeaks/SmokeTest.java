package com.lorrezo.twentypeaks;

import com.lorrezo.twentypeaks.fragments.AccountFragment;
import com.lorrezo.twentypeaks.fragments.PeaksListFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SmokeTest extends AppDriver {
    @Test
    public void newUserRegisters() {
        launch();
        assertTrue(screen() instanceof AccountFragment);
        register();
        assertEquals(6, peaksList().getAdapter().getCount());
    }
}
