package cat.game.liftapp.firebase.messaging.res;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int ic_status_bar = 2131231305;

        private drawable() {
        }
    }
}
