/*
 * Checks how Language picks a language from a path, an extension or an id, and which files count
 * as code.
 */
package com.altatix.sourceparser

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LanguageTest {
    @Test
    fun `files resolve by exact name, by extension in any case, and headers by their contents`() {
        // Throws if asked for content, so each of these paths must resolve from its name alone.
        val unread = { error("only headers are read") }
        assertEquals(
            listOf(Language.MAKE, Language.DOCKERFILE, Language.DOCKERFILE, Language.JAVA, Language.KOTLIN, Language.CPP, null),
            listOf("a/b.c/Makefile", "Dockerfile.dev", "Containerfile", "src/X.JAVA", "build.Kts", "v.HPP", "README")
                .map { Language.forFile(it, unread) },
        )
        // A .H header becomes OBJC on @interface or #import and CPP on a namespace or ::;
        // otherwise it becomes C.
        assertEquals(
            listOf(Language.OBJC, Language.OBJC, Language.CPP, Language.CPP, Language.C),
            listOf("  @interface Foo : NSObject\n@end", "int x;\n#import <A/A.h>", "namespace a { int f(); }", "int f(a::b);", "int f(void);")
                .map { head -> Language.forFile("inc/x.H") { head } },
        )
        // Extension lookup ignores case and finds nothing for an empty extension. Id lookup
        // accepts tsx but not TSX.
        assertEquals(listOf(Language.JAVA, null, Language.TSX, null), listOf(Language.forExtension("JAVA"), Language.forExtension(""), Language.forId("tsx"), Language.forId("TSX")))
        assertEquals(listOf(true, true, false, false, false), listOf("Main.kt", "x.h", "Makefile", "data.JSON", "x.unknown").map(Language::isCode))
    }
}
