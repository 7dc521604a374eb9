import com.lantelor.cp31.security.Cp31DecryptUtil;
import com.lantelor.cp31.security.DecryptTor;

import java.nio.charset.StandardCharsets;

/**
 * Encrypts each argument and prints the message and the text both decrypt calls give back.
 * Run after `mvn -B package`: java -cp target/classes example/Example.java hello world
 */
public class Example {
    public static void main(String[] args) throws Exception {
        for (final String text : args) {
            final String message = Cp31DecryptUtil.encrypt(text.getBytes(StandardCharsets.UTF_8));
            System.out.println("message:         " + message);
            System.out.println("Cp31DecryptUtil: " + Cp31DecryptUtil.decrypt(message, "<PASSWORD>"));
            System.out.println("DecryptTor:      " + DecryptTor.decrypt(message, "<PASSWORD>"));
        }
    }
}
