// Parked test methods (not compiled): they belong in src/test/java/ch/dalnelin/privatalk/CreateChatTest.java, which holds their helpers;
// each needs its own test class (a second method in one class starts with the first one's app state).

    @Test
    public void contactsRouteCreatesChatAndOpensIt() throws Exception {

        Activity create = route(R.id.create_chat_inviter_btn);
        assertTrue(create.getClass().getName(), create instanceof CreateChatActivity);

        RecyclerView list = create.findViewById(R.id.contactList);
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        clickable(list.getChildAt(0)).performClick();
        shadowOf(create).clickMenuItem(R.id.action_create_chat);

        Activity opened = LaunchApp.follow(create, 15_000);
        assertTrue(opened.getClass().getName(), opened instanceof MessageListActivity);
        JsonObject chat = chatOf("alice", opened.getIntent().getSerializableExtra(Const.CHAT_ID));
        assertEquals("bob.pt", chat.get("sips").getAsString());
    }

    @Test
    public void emailRouteInvitesByEmail() throws Exception {

        Activity create = route(R.id.create_chat_invitees_btn);
        assertTrue(create.getClass().getName(), create instanceof CreateChatInviteesActivity);

        Dialog add = dialog((FragmentActivity) create).getDialog();
        ((EditText) add.findViewById(R.id.first_name)).setText("Dora");
        ((EditText) add.findViewById(R.id.last_name)).setText("Diaz");
        ((EditText) add.findViewById(R.id.account_email)).setText("dora@example.org");
        add.findViewById(R.id.add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(create).clickMenuItem(R.id.action_create_chat);

        Activity opened = LaunchApp.follow(create, 15_000);
        assertTrue(opened.getClass().getName(), opened instanceof MessageListActivity);
        JsonObject chat = chatOf("alice", opened.getIntent().getSerializableExtra(Const.CHAT_ID));
        assertEquals("Dora Diaz", chat.get("fullnames").getAsString());
    }
