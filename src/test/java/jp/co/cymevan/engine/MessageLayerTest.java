package jp.co.cymevan.engine;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageLayerTest {

	/** A layer of lineCount rows, each four "a" wide, drawing through a GL that does nothing */
	private static MessageLayer layer(int lineCount) {
		GlCanvas canvas = new GlCanvas();
		TouchManager manager = new TouchManager(RuntimeEnvironment.getApplication(), 40);
		manager.gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> null);
		canvas.initialize(manager.gl, manager);
		MessageLayer layer = new MessageLayer(canvas) {
			// Answers true to every call, so the layer is never held up at this check.
			@Override public boolean shouldContinue(boolean required) {
				return true;
			}
		};
		layer.setLineCount(lineCount);
		// The host's text has no height, so a shadow offset gives each row's bitmap one pixel.
		layer.setShadow(0xFF000000, 1, 1);
		// The width is exactly four "a", so a fifth "a" is the character that wraps.
		layer.maxWidth = canvas.measureTextAtSize("aaaa", layer.fontSize);
		return layer;
	}

	@Test
	public void theBottomRowIsDrawnWithoutTheCharacterThatWrapsEvenInsideASpan() {
		MessageLayer plain = layer(1);
		plain.show("", "aaaaa");
		assertEquals("aaaa", plain.displayedLines[0]);

		MessageLayer colored = layer(1);
		// The same five characters inside a span have to wrap at the same place as the plain text.
		colored.show("", "%is:1:aaaaa%ie");
		assertEquals("aaaa", colored.displayedLines[0]);
	}

	@Test
	public void aSpanThatTheLayoutPassLeftOpenStartsCleanInTheReveal() {
		MessageLayer layer = layer(3);
		layer.show("", "%is:1:aaaaa%ie");
		layer.advance(1, false, false);
		// The count starts again from the reveal's own tags. Nothing is carried over from the
		// layout pass, which left the span open.
		assertEquals(1, layer.tagCounts[0]);
	}
}
