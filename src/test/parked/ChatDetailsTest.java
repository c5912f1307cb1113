// Parked test methods (not compiled): they belong in src/test/java/ch/dalnelin/privatalk/ChatDetailsTest.java, which holds their helpers;
// each needs its own test class (a second method in one class starts with the first one's app state).

    @Test
    public void extendAddsContactAndDetailsRemovesIt() throws Exception {

        Activity home = home("alice");
        Navigator.startExtendChatActivity(home, Long.parseLong(chatId));
        Activity extend = LaunchApp.follow(home, 5_000);
        assertTrue(extend.getClass().getName(), extend instanceof ExtendChatActivity);

        RecyclerView contacts = extend.findViewById(R.id.contactList);
        waitFor(() -> row(contacts, "Carol") != null);
        row(contacts, "Carol").performClick();
        shadowOf(extend).clickMenuItem(R.id.action_multi_chat);
        waitFor(() -> sips().equals("bob.pt,carol.pt"));

        Navigator.startChatDetailsActivity(home, Long.parseLong(chatId), null);
        Activity details = LaunchApp.follow(extend, 5_000);
        assertTrue(details.getClass().getName(), details instanceof ChatDetailsActivity);

        RecyclerView participants = details.findViewById(R.id.recycler_view);
        waitFor(() -> row(participants, "Bob") != null && row(participants, "Carol") != null);
        row(participants, "Carol").performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.text_view_remove) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.text_view_remove).performClick();
        waitFor(() -> sips().equals("bob.pt"));
    }
