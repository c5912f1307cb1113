// Parked test methods (not compiled): they belong in src/test/java/ch/dalnelin/privatalk/ContactsTest.java, which holds their helpers;
// each needs its own test class (a second method in one class starts with the first one's app state).

    @Test
    public void contactListShowsBobAndBlockUnblockReachTheServer() throws Exception {

        Activity home = contactsTab();

        longClickRow(home, "Bob Brandt");
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_menu_block).performClick();
        waitFor("block confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("alice blocks bob on the server", () -> aliceSeenByBob().get("blocked").getAsBoolean());

        waitFor("list shows bob as blocked", () -> {
            longClickRow(home, "Bob Brandt");
            return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_menu_block)).getText()
                    .toString().equals(home.getString(R.string.action_unblock_contact));
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_menu_block).performClick();
        waitFor("alice unblocks bob on the server", () -> !aliceSeenByBob().get("blocked").getAsBoolean());
    }

    @Test
    public void detailsShowBobAndDeleteReachesTheServer() throws Exception {

        Activity home = contactsTab();

        row(home, "Bob Brandt").performClick();
        Activity details = LaunchApp.follow(home, 5_000);
        assertTrue(details.getClass().getName(), details instanceof ContactDetailsActivity);
        waitFor("details title", () -> "Bob Brandt".contentEquals(details.getTitle()));

        details.findViewById(R.id.lytDelete).performClick();
        waitFor("delete confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("contact deleted on the server", () -> aliceSeenByBob() == null);
    }
