/*
 * Checks that CaptchaUtils writes an image of exactly the requested width and height into the
 * response body, and that a zero width is refused with IllegalStateException.
 */
package com.briroria.quicker.web;

import com.briroria.quicker.web.utils.CaptchaUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CaptchaUtilsTest {

    @Test
    void writesJpegOfAskedSize() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        CaptchaUtils.generateCaptcha(response, 120, 40, "AB12");
        // ImageIO.read returns null for bytes it cannot decode, so an unreadable image would fail
        // at getWidth.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray()));
        assertEquals(120, image.getWidth());
        assertEquals(40, image.getHeight());
        assertThrows(IllegalStateException.class, () -> CaptchaUtils.generateCaptcha(response, 0, 40, "A"));
    }
}
