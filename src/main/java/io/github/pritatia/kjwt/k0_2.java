/*
 * Interface extending h0_2 whose eight nested final classes, a_2 through h_2, are stateless
 * singletons. Each one has a private constructor and a single public static instance in its field
 * a, so callers compare with == or test with instanceof.
 */
package io.github.pritatia.kjwt;

import annotations.FieldKeep;

public interface k0_2 extends h0_2 {
    /**
     * With the constructor private and no other factory, a_2.a is the only a_2 that can exist; the
     * same pattern repeats in every sibling below.
     */
    public static final class a_2 implements k0_2 {
        @FieldKeep
        public static final a_2 a = new a_2();
        private a_2() {
        }
    }

    /**
     * This nested b_2 is a separate type from the top-level b_2 class in the same package; inside
     * k0_2 the simple name b_2 resolves to this nested class.
     */
    public static final class b_2 implements k0_2 {
        @FieldKeep
        public static final b_2 a = new b_2();
        private b_2() {
        }
    }

    public static final class c_2 implements k0_2 {
        @FieldKeep
        public static final c_2 a = new c_2();
        private c_2() {
        }
    }

    public static final class d_2 implements k0_2 {
        @FieldKeep
        public static final d_2 a = new d_2();
        private d_2() {
        }
    }

    public static final class e_2 implements k0_2 {
        @FieldKeep
        public static final e_2 a = new e_2();
        private e_2() {
        }
    }

    public static final class f_2 implements k0_2 {
        @FieldKeep
        public static final f_2 a = new f_2();
        private f_2() {
        }
    }

    public static final class g_2 implements k0_2 {
        @FieldKeep
        public static final g_2 a = new g_2();
        private g_2() {
        }
    }

    public static final class h_2 implements k0_2 {
        @FieldKeep
        public static final h_2 a = new h_2();
        private h_2() {
        }
    }

}
