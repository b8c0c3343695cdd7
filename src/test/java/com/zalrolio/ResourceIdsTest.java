/*
 * Checks that every R id read by the compiled app classes is packaged under the matching type and
 * name. ASM walks the class files and records each static int read from an R inner class other
 * than styleable as type/name. Each recorded id is then looked up through Robolectric's Resources,
 * and all mismatches are reported together in one assertion.
 */
package com.zalrolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/** Every R field that the compiled code reads is packaged, under its name, with its committed id. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void everyUsedResourceIsPackagedWithItsCommittedId() throws Exception {
        Set<String> used = new TreeSet<>();
        List<Path> classes = new ArrayList<>();
        // Reads the build's target/classes folder, so the main classes must already be compiled.
        // R's own classes are skipped because they only declare the fields.
        try (Stream<Path> walk = Files.walk(Paths.get("target/classes/com/zalrolio"))) {
            walk.filter(p -> p.toString().endsWith(".class") && !p.getFileName().toString().startsWith("R$"))
                    .forEach(classes::add);
        }
        for (Path path : classes) {
            try (InputStream in = Files.newInputStream(path)) {
                new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public MethodVisitor visitMethod(int a, String n, String d, String s, String[] e) {
                        return new MethodVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitFieldInsn(int op, String owner, String name, String desc) {
                                // Counts only GETSTATIC reads of int fields. styleable is left out
                                // because its int fields are attribute indexes rather than
                                // resource ids.
                                if (op == Opcodes.GETSTATIC && owner.startsWith("com/zalrolio/online/R$") && desc.equals("I")
                                        && !owner.endsWith("$styleable")) {
                                    // A read of field dialog_caption from owner
                                    // com/zalrolio/online/R$id is recorded as id/dialog_caption.
                                    used.add(owner.substring(owner.indexOf('$') + 1) + "/" + name);
                                }
                            }
                        };
                    }
                }, ClassReader.SKIP_DEBUG);
            }
        }
        // Fails when nothing was found, so a wrong folder cannot pass the test with nothing
        // checked.
        assertTrue("no R field found in the compiled code", !used.isEmpty());
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        List<String> wrong = new ArrayList<>();
        for (String field : used) {
            String type = field.substring(0, field.indexOf('/'));
            String name = field.substring(field.indexOf('/') + 1);
            // Gets the id the app was compiled against by reading the static field through
            // reflection.
            int id = Class.forName("com.zalrolio.online.R$" + type).getField(name).getInt(null);
            String packaged;
            try {
                packaged = resources.getResourceName(id);
            } catch (Resources.NotFoundException e) {
                packaged = null;
            }
            String expected = "com.saopaulocity:" + type + "/" + name;
            // R turns dots in resource names into underscores, so dots in the packaged name are
            // changed the same way before comparing. For example, a style Theme.App becomes
            // Theme_App, and the package prefix is then put back in its dotted form.
            if (packaged == null || !expected.equals(packaged.replace('.', '_').replace("com_saopaulocity", "com.saopaulocity"))) {
                wrong.add(field + " (" + Integer.toHexString(id) + ") -> " + packaged);
            }
        }
        // Comparing with an empty list prints every wrong entry, with its id in hex and its
        // packaged name, in one failure message.
        assertEquals("R fields not packaged with their committed ids", new ArrayList<String>(), wrong);
    }
}
