import io.github.manasmods.tensura.storage.ep.IExistence;

import java.lang.reflect.Method;

public class Test {
    public static void main(String[] args) {
        // Ambil semua method public dari IExistence
        for (Method m : IExistence.class.getMethods()) {
            // getMethods includes inherited public methods and returns them in no fixed order.
            System.out.println(m);
        }
    }
}
