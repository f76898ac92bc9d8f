/*
 * Walks owner property screens under Robolectric through adding, editing, removing, searching and
 * restoring hostels and houses. The "More actions" index counts action buttons in screen order, so
 * the index for each row shifts as rows are added or filtered.
 */
package com.evverio.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropertiesTest extends ScreenTestBase {
    @Test
    public void hostelsAreAddedEditedRemovedFoundAndRestored() throws Exception {
        // An existing hostel with house B1, so the search below can match through a house name.
        unit(property("Baraka"), "B1");
        signInOwner();
        tap("Hostels");
        tap("Add hostel");
        type("Hostel name", "Jamii Court");
        type("Location / address", "Kisumu");
        tap("Save Hostel");
        assertShown("Jamii Court");
        // Menu 2 belongs to the new hostel, after Baraka's and its house's menus.
        tap("More actions", 2);
        menu("Edit hostel");
        type("Hostel name", "Jamii Towers");
        tap("Save Hostel");
        assertShown("Jamii Towers");
        // The lower-case "b1" still finds Baraka through its house and hides the other hostel.
        type("Find hostel or house", "b1");
        assertShown("Baraka");
        assertFalse(screen().toString(), screen().contains("Jamii Towers"));
        type("Find hostel or house", "");
        tap("More actions", 2);
        menu("Delete hostel");
        tap("Remove");
        assertShown("Baraka");
        assertFalse(screen().contains("Jamii Towers"));
        // The Removed filter lists only the removed hostel, so its menu is index 0.
        choose("Removed");
        assertShown("Jamii Towers");
        tap("More actions", 0);
        menu("Restore hostel");
        tap("Restore");
        choose("All");
        assertShown("Jamii Towers");
        // Choosing All is also kept as the activity's house filter.
        assertEquals("All", activity.houseFilter);
    }

    @Test
    public void housesAreAddedEditedRemovedAndRestored() throws Exception {
        property("Baraka");
        signInOwner();
        tap("Hostels");
        // Menu 0 is the only hostel's. Houses are added from that menu.
        tap("More actions", 0);
        menu("Add house");
        // The add form labels the field "number / name", and the edit form labels it "name /
        // number".
        type("HOUSE number / name", "A1");
        choose("One bedroom");
        tap("Save HOUSE");
        tap("More actions", 0);
        menu("Add house");
        type("HOUSE number / name", "A2");
        tap("Save HOUSE");
        assertShown("HOUSE A1");
        assertShown("one bedroom");
        assertShown("2 houses");
        // Index 0 stays the hostel's menu, so A1 is at 1 and A2 at 2.
        tap("More actions", 1);
        menu("Edit house");
        type("HOUSE name / number", "A1 upstairs");
        choose("Two bedroom");
        tap("Save HOUSE");
        assertShown("HOUSE A1 upstairs");
        assertShown("two bedroom");
        tap("More actions", 2);
        menu("Remove house");
        tap("Remove");
        // One remaining house is counted as "1 houses".
        assertShown("1 houses");
        choose("Removed");
        assertShown("HOUSE A2");
        assertShown("Removed");
        tap("More actions", 1);
        menu("Restore house");
        tap("Restore");
        // A restored house shows as vacant again, bringing the count back to 2.
        choose("Vacant");
        assertShown("2 houses");
    }
}
