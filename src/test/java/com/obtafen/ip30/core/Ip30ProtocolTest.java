/*
 * Pins down three parts of the messenger without a server: MessageHeader's ten-byte event frame,
 * RpcXml's request writer and response parser, and RateLimiter's reconnect counting. Each test
 * builds its values by hand and compares exact bytes, strings or return values.
 */
package com.obtafen.ip30.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.auth.rpc.Element;
import app.auth.rpc.ElementList;
import app.auth.rpc.RpcXml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the messenger rests on: event frames, the gateway's XML, and the reconnect limits. */
@RunWith(RobolectricTestRunner.class)
public class Ip30ProtocolTest {

    @Test
    public void eventFramesAreMagicTypeAndLittleEndianSize() {
        MessageHeader ack = new MessageHeader();
        ack.type = 4;
        ack.size = 0x0102;
        byte[] frame = ack.toBytes();
        // The size 0x0102 appears as 2, 1, 0, 0 in the last four bytes, low byte first, and the
        // byte before them holds the type 4.
        assertArrayEquals(new byte[]{105, 80, 51, 48, 1, 4, 2, 1, 0, 0}, frame);
        MessageHeader parsed = new MessageHeader();
        // parse must read type 3 and size 7 from those same positions.
        assertTrue(parsed.parse(new byte[]{105, 80, 51, 48, 1, 3, 7, 0, 0, 0}));
        assertEquals(3, parsed.type);
        assertEquals(7, parsed.size);
        // wrong magic, unknown type, size 0 and a short frame are refused
        assertFalse(parsed.parse(new byte[]{105, 80, 51, 49, 1, 3, 7, 0, 0, 0}));
        assertFalse(parsed.parse(new byte[]{105, 80, 51, 48, 1, 5, 7, 0, 0, 0}));
        assertFalse(parsed.parse(new byte[]{105, 80, 51, 48, 1, 3, 0, 0, 0, 0}));
        assertFalse(parsed.parse(new byte[]{105, 80, 51, 48, 1, 3, 7}));
        ack.size = 0;
        // A header of size 0 yields no frame at all, matching the parser's refusal of size 0.
        assertNull(ack.toBytes());
    }

    @Test
    public void requestsAreBuiltAndAnswersParsedIntoInputAndOutput() {
        Element action = new Element();
        action.type = Element.Type2.TYPE_ACTION;
        action.name = "IP30MessageSend";
        action.value = "R1";
        action.input.addTextAttribute("Text", "Ja & gern", true);
        ElementList list = new ElementList();
        list.elements.add(action);
        // The action's value becomes RequestID, each input attribute becomes an Item element, and
        // the ampersand in the text must be escaped.
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<IP30>\n<Action Name=\"IP30MessageSend\" RequestID=\"R1\">\n"
                + "<Item Name=\"Text\">Ja &amp; gern</Item>\n</Action>\n</IP30>\n", RpcXml.toXml(list, "IP30", 0));

        RpcXml xml = new RpcXml();
        xml.rootTag = "IP30";
        // The test expects the items of action A, which carries a Result, in output with their
        // nesting kept. The item of action B, which has no Result, is expected in input.
        assertTrue(xml.parseResponse("<IP30 Result=\"0\"><Action Name=\"A\" RequestID=\"R1\" Result=\"0\">"
                + "<Item Name=\"TextList\"><Item Name=\"Text\">x</Item></Item></Action>"
                + "<Action Name=\"B\" RequestID=\"R2\"><Item Name=\"In\">y</Item></Action></IP30>"));
        Element a = xml.response.findElement("A");
        assertEquals("x", a.output.getChild("TextList").getValue("Text"));
        assertEquals("y", xml.response.findElement("B").input.getValue("In"));
        assertEquals("", xml.errorMessage);
        // a failed root result is reported, a foreign root is not parsed
        assertTrue(xml.parseResponse("<IP30 Result=\"2\" ResultText=\"Falsch\"/>"));
        assertTrue(xml.errorMessage.contains("Falsch"));
        assertFalse(xml.parseResponse("<ePay/>"));
    }

    @Test
    public void reconnectsPassFiveTimesThenWaitAndStopForTheDay() {
        RateLimiter limiter = new RateLimiter();
        // Five acquisitions pass and the sixth fails. reset allows them again, but once dayCount
        // is 61 even a reset leaves tryAcquire refused.
        for (int i = 0; i < 5; i++) assertTrue(limiter.tryAcquire());
        assertFalse(limiter.tryAcquire());
        limiter.reset();
        assertTrue(limiter.tryAcquire());
        limiter.dayCount = 61;
        limiter.reset();
        assertFalse(limiter.tryAcquire());
    }
}
