/*
 * Standalone console helpers for emoticon file names. dealEmo lowercases each file name in a fixed
 * directory, strips "emo" and square brackets, and renames the file with an "emo_" prefix. main
 * runs only testReg, which prints "[emo3]" reduced to "3".
 */
package com.selrilio.summer;

import java.io.File;

public class Test4Face {


    private static void dealEmo() {
        File dir = new File("G:\\emo2");
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            String name = f.getName();
            name = name.toLowerCase().replaceAll("(emo|\\]|\\[)", "");
            f.renameTo(new File("G:\\emo2\\emo_" + name));
        }
    }

    private static void testReg() {
        String txt = "[emo3]";
        txt = txt.toLowerCase().replaceAll("emo|\\]|\\[", "");
        System.out.println(txt);
    }

    public static void main(String[] args) {
        testReg();
    }
}
