/*
 * Checks that JSON, XML and YAML text parse into one tree of StructuredNode values with labels,
 * values and path strings. JSON and YAML paths start at $ and use dotted member names and 0-based
 * bracketed indexes. XML paths use slash-separated element names with 1-based indexes for repeated
 * siblings, and a syntax error in any of the three formats surfaces as an IOException.
 */
package com.vd.txviewer.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;
import org.junit.jupiter.api.Test;

class StructuredDocumentParserTest {

    @Test
    void jsonBecomesATreeOfMembersAndItems() throws IOException {
        StructuredNode root = StructuredDocumentParser.parse(
                "{\"name\": \"Tyrix\", \"tags\": [\"a\", 2], \"owner\": null}", StructuredDocumentFormat.JSON);

        assertEquals("$", root.path());
        // Scalar members display as "label: value", while the tags array shows only its label.
        assertEquals(List.of("name: Tyrix", "tags", "owner: null"), root.children().stream().map(StructuredNode::displayText).toList());
        // This is the second item of tags; items are labelled by 0-based index, so the value 2 is
        // [1].
        StructuredNode second = root.children().get(1).children().get(1);
        assertEquals("[1]", second.label());
        assertEquals("2", second.value());
        assertEquals("$.tags[1]", second.path());
    }

    @Test
    void xmlBecomesATreeOfAttributesTextAndIndexedSiblings() throws IOException {
        StructuredNode root = StructuredDocumentParser.parse(
                "<catalog><book id=\"7\">Dune</book><book>Emma</book><note>old</note></catalog>", StructuredDocumentFormat.XML);

        assertEquals("catalog", root.label());
        StructuredNode firstBook = root.children().get(0);
        // Repeated siblings get 1-based indexes, so the first book is book[1].
        assertEquals("/catalog/book[1]", firstBook.path());
        // The attribute comes first, with an @ prefix, and the element's text follows as #text.
        assertEquals(List.of("@id: 7", "#text: Dune"), firstBook.children().stream().map(StructuredNode::displayText).toList());
        assertEquals("/catalog/book[2]", root.children().get(1).path());
        // A lone element holding only text is a scalar, without an index in its path.
        StructuredNode note = root.children().get(2);
        assertEquals("old", note.value());
        assertEquals("/catalog/note", note.path());
    }

    @Test
    void yamlMappingsAndSequencesBecomeBranches() throws IOException {
        StructuredNode root = StructuredDocumentParser.parse("server:\n  ports:\n    - 80\n    - 443\n", StructuredDocumentFormat.YAML);

        // Walks root, then server, then ports, then the second item, which is 443.
        StructuredNode port = root.children().get(0).children().get(0).children().get(1);
        assertEquals("$.server.ports[1]", port.path());
        assertEquals("443", port.value());
    }

    @Test
    void syntaxErrorsAreReportedAsIoExceptions() {
        // Each input is cut short or badly nested, so the parser must fail instead of returning a
        // partial tree.
        assertThrows(IOException.class, () -> StructuredDocumentParser.parse("{\"a\": ", StructuredDocumentFormat.JSON));
        assertThrows(IOException.class, () -> StructuredDocumentParser.parse("<a><b></a>", StructuredDocumentFormat.XML));
        assertThrows(IOException.class, () -> StructuredDocumentParser.parse("a: [1, 2", StructuredDocumentFormat.YAML));
    }
}
