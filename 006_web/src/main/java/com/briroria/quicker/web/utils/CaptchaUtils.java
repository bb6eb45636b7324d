/*
 * Draws a random-noise captcha image for a given code and writes it to the HTTP response as JPEG.
 * generateCaptcha validates its arguments and then fills a light background. It draws short noise
 * lines, then each character with random size, colour and offset, and finally encodes the image to
 * the response stream. One static Random is shared by every drawing step.
 */
package com.briroria.quicker.web.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 验证码图片生成工具
 */
public class CaptchaUtils {

    /**
     * Used twice: as the number of noise lines and as the spread of each background colour
     * channel, which gives 180 to 219.
     */
    private static final int LINE_SIZE = 40;

    private static final Logger logger = LoggerFactory.getLogger(CaptchaUtils.class);

    /**
     * Shared by all calls and threads, so each image consumes values from one sequence.
     */
    private static Random random = new Random();

    /**
     * 生成验证码图片
     *
     * @param response  HttpServletResponse
     * @param width     图片宽度
     * @param height    图片高度
     * @param code      验证码
     */
    public static void generateCaptcha(@NonNull HttpServletResponse response, int width, int height, String code) {
        // Assert.state throws IllegalStateException, so bad sizes or an empty code fail before any
        // image is created.
        Assert.state(width > 0, "验证码图片尺寸(长度)需大于0");
        Assert.state(height > 0, "验证码图片尺寸(高度)需大于0");
        Assert.state(!StringUtils.isEmpty(code), "验证码长度需大于0");

        // 在内存中创建图象
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_BGR);

        // 获取图形上下文
        Graphics graphics = image.getGraphics();

        // 设定背景颜色
        graphics.setColor(new Color(random.nextInt(LINE_SIZE) + 180, random.nextInt(LINE_SIZE) + 180, random.nextInt(LINE_SIZE) + 180));
        // Text channels stay at or below 120 and line channels fall in 120 to 199, so both
        // contrast with this 180 to 219 background.
        graphics.fillRect(0, 0, width, height);

        // 随机产生干扰线条
        drawLine(graphics, width, height);

        // 在图形上输出文本
        drawText(graphics, width, height, code);

        // 释放图形上下文
        graphics.dispose();

        // 输出图象到页面
        try {
            // Write failures are logged and swallowed, and the content type is not set here.
            ImageIO.write(image, "JPEG", response.getOutputStream());
        } catch (Exception e) {
            logger.error("将内存中的图片通过流动形式输出到客户端失败", e);
        }
    }

    /**
     * Font size is height minus 16; for height 40 that is 24. Width 100 with a 4-character code
     * gives stepX = (100 - 20) / 4 = 20, placing x near 10, 30, 50 and 70. A 0-length code never
     * reaches here because of the earlier assertion.
     */
    private static void drawText(Graphics graphics, int width, int height, String code) {
        // 文字大小为图片高度减去上下边距
        int middleSize = (height - (2 * 4)) - (2 * 4);

        // 开始drawstring 时x的位置
        int startX = 10;

        // 两个字符之间的距离
        int stepX = (width - startX - startX) / code.length();

        // Each nextInt(6) - 4 term ranges from -4 to 1, so the font size varies from -8 to +2
        // around middleSize.
        for (int i = 0; i < code.length(); i++) {
            // 文字大小随机浮动
            int fontSize = middleSize + (random.nextInt(6) - 4) + (random.nextInt(6) - 4);

            //设置字体。
            graphics.setFont(getFont(fontSize));

            // 随机设置文字颜色
            graphics.setColor(new Color(random.nextInt(101), random.nextInt(111), random.nextInt(121)));

            // 随机平移画布
            graphics.translate(random.nextInt(3), random.nextInt(3));

            // 字符横坐标随机抖动
            int x = startX + stepX * i + (random.nextInt(6) - 4);

            // 字符纵坐标随机抖动
            int y = middleSize + (random.nextInt(6) - 4);

            // The translate calls accumulate on the shared Graphics, so each later character
            // drifts a further 0 to 2 pixels right and down.
            String c = code.substring(i, i + 1);

            // The baseline y sits near middleSize, so glyphs rise up from roughly the vertical
            // middle-to-lower area.
            graphics.drawString(c, x, y);
        }
    }

    /**
     * Each segment starts anywhere in the image and extends 0 to 12 pixels right and 0 to 14 down.
     * Segments past the edge are clipped by the image bounds.
     */
    private static void drawLine(Graphics graphics, int width, int height) {
        for (int i = 0; i < LINE_SIZE; i++) {
            // 设置颜色
            graphics.setColor(new Color(random.nextInt(80) + 120, random.nextInt(80) + 120, random.nextInt(80) + 120));

            // 起始点坐标
            int x = random.nextInt(width);
            int y = random.nextInt(height);

            // 结束点坐标（相对于起始点）
            int xl = random.nextInt(13);
            int yl = random.nextInt(15);

            graphics.drawLine(x, y, x + xl, y + yl);
        }
    }

    // 画一些小多边形
    @SuppressWarnings("unused")
    private static void drawBackground(Graphics graphics, int width, int height) {
        for (int i = 0; i < LINE_SIZE; i++) {
            // 设置颜色
            graphics.setColor(new Color(random.nextInt(80) + 120, random.nextInt(80) + 120, random.nextInt(80) + 120));

            // Each polygon gets 3 to 8 vertices, with x coordinates in 0 to 79.
            int polyPoint = random.nextInt(6) + 3;

            int[] xPoints = new int[polyPoint];
            int[] yPoints = new int[polyPoint];

            for (int j = 0; j < polyPoint; j++) {
                xPoints[j] = random.nextInt(80);
            }

            Polygon polygon = new Polygon(xPoints, yPoints, polyPoint);

            graphics.drawPolygon(polygon);
        }
    }

    // 字体
    private static Font getFont(int size) {
        // When no font of this name is installed, AWT substitutes its default font, so glyph
        // shapes vary by host.
        return new Font("Fixedsys", Font.BOLD, size);
    }

}
