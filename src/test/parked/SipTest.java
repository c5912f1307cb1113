// Parked test methods (not compiled): they belong in src/test/java/ch/dalnelin/privatalk/SipTest.java, which holds their helpers;
// each needs its own test class (a second method in one class starts with the first one's app state).

    /** Job 19: notifications that bob's and alice's other device's REST calls queue select their branches in MessageHandlerImpl. */
    @Test
    public void incomingNotificationsTakeTheirBranches() throws Exception {

        LaunchApp.logIn("alice", "alice-pass");
        await(() -> broadcast(Const.BROADCAST_REGISTRATION, "Ok") != null, "registration Ok broadcast");

        String bob = post(null, "login", null, "username", "bob", "password", "bob-pass").get("access").getAsString();
        awaitBroadcast(Const.BROADCAST_PRESENCE);
        long chatId = firstKey(post(bob, "chats", "list"));
        post(bob, "messages", "read", "id", firstKey(post(bob, "messages", "list", "chatid", chatId)));
        awaitBroadcast(Const.BROADCAST_MESSAGE_READ);
        long sent = post(bob, "messages", "new", "chatid", chatId, "message", "Oops", "deviceid", "bob-device").get("messageid").getAsLong();
        await(() -> stored(chatId, "Oops") != null, "bob's second message");
        post(bob, "messages", "delete", "chatid", chatId, "messageid", sent, "deviceid", "bob-device");
        awaitBroadcast(Const.BROADCAST_MESSAGE_DELETE);
        post(bob, "chats", "alias", "id", chatId, "alias", "Team");
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "chat.rename".equals(i.getStringExtra(Const.BROADCAST_REFRESH_CHATS_CAUSE))), "chat.rename refresh");
        post(bob, "chats", "delete", "id", chatId, "deviceid", "bob-device");
        awaitBroadcast(Const.BROADCAST_DELETE_CHATS);

        String web = post(null, "login", null, "username", "alice", "password", "alice-pass").get("access").getAsString();
        post(web, "devices", "logout", "deviceid", "web-device", "scope", "other");
        awaitBroadcast(Const.ACTION_LOGOUT);
    }
