// Parked test methods (not compiled): they belong in src/test/java/ch/dalnelin/privatalk/ContactRequestTest.java, which holds their helpers;
// each needs its own test class (a second method in one class starts with the first one's app state).

    @Test
    public void declinedRequestTellsCarol() throws Exception {

        answer(R.id.reject_contact, "X-PT-DeclineContact");
    }
