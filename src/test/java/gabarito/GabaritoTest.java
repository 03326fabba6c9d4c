/*
 * Runs Gabarito.main end to end and checks what it prints or shows on screen. Error cases are read
 * from standard output, which saida captures. Report cases open a JasperViewer window, and
 * relatorioNaTela finds it by title, pulls its JasperPrint through private fields and closes it.
 * So each report test must call main before relatorioNaTela. The report is then checked for its
 * page count, the text of its first page and the contents of its QR code.
 */
package gabarito;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.renderers.DataRenderable;
import net.sf.jasperreports.swing.JRViewer;
import net.sf.jasperreports.swing.JRViewerController;
import net.sf.jasperreports.view.JasperViewer;

import org.junit.jupiter.api.Test;

// Surefire roda os testes em target/, a pasta de onde o programa é iniciado.
class GabaritoTest {

    /**
     * Prints into an autoflushing UTF-8 buffer while main runs, then returns what was printed; the
     * finally block puts System.out back even when main throws, so later tests still print
     * normally.
     */
    private static String saida(String... args) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, UTF_8));
        try {
            Gabarito.main(args);
        } finally {
            System.setOut(original);
        }
        return buffer.toString(UTF_8);
    }

    /**
     * getDeclaredField looks only at the given class, not its superclasses, so the caller passes
     * the class that declares the field separately from the target object.
     */
    private static Object campo(Object alvo, Class<?> classe, String nome) throws ReflectiveOperationException {
        Field field = classe.getDeclaredField(nome);
        field.setAccessible(true);
        return field.get(alvo);
    }

    // O relatório que main abriu na janela, que é fechada em seguida.
    private static JasperPrint relatorioNaTela() throws ReflectiveOperationException {
        // Window.getWindows also lists windows that were already disposed, so isDisplayable keeps
        // windows from earlier tests out; orElseThrow fails the test when main opened no viewer.
        JasperViewer viewer = (JasperViewer) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JasperViewer && w.isDisplayable()
                        && ((JasperViewer) w).getTitle().equals("Gestor Simulado ABCDE"))
                .findFirst().orElseThrow();
        // Disposing in finally closes the window even if reading the fields fails, so a later call
        // cannot find it again.
        try {
            // JasperViewer keeps its JRViewer in the private field viewer, and JRViewer keeps its
            // controller in viewerContext.
            Object jrViewer = campo(viewer, JasperViewer.class, "viewer");
            return ((JRViewerController) campo(jrViewer, JRViewer.class, "viewerContext")).getJasperPrint();
        } finally {
            viewer.dispose();
        }
    }

    @Test
    void semArgumentoOuArquivoInexistenteSoAvisa() throws Exception {
        // Each message is expected to end with the platform line separator, as a println would
        // produce.
        assertEquals("Por favor, forneça o nome do arquivo como argumento." + System.lineSeparator(), saida());
        assertEquals("Arquivo não encontrado: nao/existe.txt" + System.lineSeparator(), saida("nao/existe.txt"));
    }

    @Test
    void mostraUmaPaginaPorAlunoComQRCode() throws Exception {
        String entrada = "../exemplo/alunos.txt";
        // The sample is read as ISO-8859-1 to count its lines; one page is expected per line.
        List<String> linhas = Files.readAllLines(Path.of(entrada), StandardCharsets.ISO_8859_1);
        Gabarito.main(new String[] {entrada});
        JasperPrint print = relatorioNaTela();
        assertEquals(linhas.size(), print.getPages().size());

        List<JRPrintElement> elementos = print.getPages().get(0).getElements();
        List<String> textos = elementos.stream().filter(JRPrintText.class::isInstance)
                .map(e -> ((JRPrintText) e).getFullText()).collect(Collectors.toList());
        assertTrue(textos.contains("20260001 - Lúcia Araújo"), textos::toString);
        assertTrue(textos.contains("9º ano - Questões objetivas  Questões: 90"), textos::toString);
        // As bolinhas vêm logo após as cinco linhas do cabeçalho, um dígito da matrícula em cada.
        assertEquals("202600010121", String.join("", textos.subList(5, 17)));

        // The first image element on the first page is taken to be the QR code.
        JRPrintImage imagem = elementos.stream().filter(JRPrintImage.class::isInstance)
                .map(JRPrintImage.class::cast).findFirst().orElseThrow();
        byte[] png = ((DataRenderable) imagem.getRenderer()).getData(DefaultJasperReportsContext.getInstance());
        String lido = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png)))))).getText();
        String esperado = Base64.getEncoder().encodeToString("20260001-01-2-1-Lúcia Araújo-90-A".getBytes(UTF_8));
        // %-190s pads the text with spaces on the right to 190 characters: the expected text is 35
        // UTF-8 bytes, which is 48 Base64 characters, so 142 spaces follow it.
        assertEquals(String.format("%-190s", esperado), lido);
    }

    @Test
    void aceitaUltimoCampoVazioELinhaEmBranco() throws Exception {
        String aluno = Files.readAllLines(Path.of("../exemplo/alunos.txt"), StandardCharsets.ISO_8859_1).get(0);
        Path entrada = Files.createTempFile("alunos", ".txt");
        // Cutting the line after its last ';' leaves the final field empty, and the added empty
        // line must not produce a page.
        Files.write(entrada, List.of(aluno.substring(0, aluno.lastIndexOf(';') + 1), ""), StandardCharsets.ISO_8859_1);
        Gabarito.main(new String[] {entrada.toString()});
        assertEquals(1, relatorioNaTela().getPages().size());
    }

}
