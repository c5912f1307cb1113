// Parked test methods (not compiled): they belong in src/test/java/ch/dalnelin/privatalk/ProfileTest.java, which holds their helpers;
// each needs its own test class (a second method in one class starts with the first one's app state).

    @Test
    public void nameChangeReachesTheServerAndBadEmailIsRejected() throws Exception {

        ProfileFragment profile = profile();

        EditTextPreference name = (EditTextPreference) open(profile, "PROFILE_KEYS.NAME");
        waitFor("name shown", () -> "Alice".equals(name.getEditText().getText().toString()));
        name.getEditText().setText("Alicia");
        ((AlertDialog) name.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("name on the server", () -> "Alicia".equals(alice().get("firstname").getAsString()));

        EditTextPreference email = (EditTextPreference) open(profile, "PROFILE_KEYS.EMAIL");
        email.getEditText().setText("alice.example.org");
        ((AlertDialog) email.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(profile.getString(R.string.alert_email_unacceptable_format), String.valueOf(email.getEditText().getError()));
        assertTrue(email.getDialog().isShowing());
        assertEquals("alice@example.org", alice().get("email").getAsString());
    }
