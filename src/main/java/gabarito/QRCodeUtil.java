package gabarito;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;

public class QRCodeUtil {

    /**
     * Gera a imagem de um QRCode quadrado (200 x 200 pixels) com o texto informado.
     */
    public static BufferedImage generateQRCodeImage(String text) throws WriterException {
        return MatrixToImageWriter.toBufferedImage(
                new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200));
    }

}
