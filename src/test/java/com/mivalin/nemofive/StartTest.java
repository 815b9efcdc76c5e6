package com.mivalin.nemofive;

import android.widget.TextView;

import com.mivalin.nemofive.fragments.TilePager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start: MainActivity through NemoApplication, sign-in, first sync, the main menu. */
public class StartTest extends AppTestBase {

    @Test
    public void startsWithTheMainMenuFilledFromTheServer() throws Exception {
        MainActivity main = startSignedIn();
        assertTrue(main.getActiveFragment() instanceof TilePager);
        assertEquals("MainMenu", main.getActiveFragment().getTag());
        assertNotNull(main.findViewById(R.id.GridLayout_Main));
    }
}
