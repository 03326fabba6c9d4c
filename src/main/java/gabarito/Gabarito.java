package gabarito;

import com.google.zxing.WriterException;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.view.JasperViewer;

public class Gabarito {

    /**
     * Reads a semicolon-separated student file given as the first argument and builds one
     * answer-sheet page per line in the compiled Jasper template. It shows the filled report in a
     * viewer, and errors from the report engine or the QR code library propagate out of main.
     */
    public static void main(String[] args) throws JRException, WriterException {
        // Verifica se o nome do arquivo foi fornecido como argumento
        if (args.length == 0) {
            System.out.println("Por favor, forneça o nome do arquivo como argumento.");
            return;
        }

        // O nome do arquivo é passado como argumento
        String nomeArquivo = args[0];
        File arquivo = new File(nomeArquivo);

        // Verifica se o arquivo existe
        if (!arquivo.exists()) {
            System.out.println("Arquivo não encontrado: " + nomeArquivo);
            return;
        }

        // Tenta abrir e ler o arquivo
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(arquivo), "ISO-8859-1"))) {

            String linha;

            //  caminho para o arquivo JASPER MODELO.
            String jasper = ".//jasper//abcde.jasper";
            List<Map<String, ?>> maps = new ArrayList<Map<String, ?>>();

            // Passa cada dado para o relatório
            while ((linha = br.readLine()) != null) {
                // Ignora linhas em branco, como uma linha vazia no fim do arquivo.
                if (linha.isBlank()) {
                    continue;
                }

                //Pega os dados de cada aluno separados por ";"
                String[] campos = linha.split(";", -1);
                // campos[0] must have at least 12 characters. This line needs 8, and the VTB code,
                // phase and exam slices below read positions 8 to 11.
                String matricula = campos[0].substring(0, 8);

                String nome = matricula + " - " + campos[2];

              /*0 Matricula
                1 nome_escola
                2 nome
                3 linha01
                4 linha02
                5 linha03
                6 disc1
                7 disc2
                8 disc3
                9 disc4
                10 disc5
                11 disc6
                12 disc7
                13 disc8
                14 disc9
                15 disc10
                16 disc11
                17 disc12
                18 disc13
                19 disc14
                20 disc15
                21 disc16
                22 disc17 
                23 disc18
                24 questoes
                 */
                Map<String, Object> map = new HashMap<String, Object>();

                // Adicionar os dados ao map para as variaveis nomeadas que
                //serao mostradas na tela do relatório.
                map.put("nome_escola", campos[1]);
                map.put("nome", nome);
                map.put("linha01", campos[3]);
                // The question count is appended to the second header line and also stored
                // separately under "questoes".
                map.put("linha02", campos[4] + "  Questões: " + campos[24]);
                map.put("linha03", campos[5]);
                map.put("disc_1", campos[6]);
                map.put("disc_2", campos[7]);
                map.put("disc_3", campos[8]);
                map.put("disc_4", campos[9]);
                map.put("disc_5", campos[10]);
                map.put("disc_6", campos[11]);
                map.put("disc_7", campos[12]);
                map.put("disc_8", campos[13]);
                map.put("disc_9", campos[14]);
                map.put("disc_10", campos[15]);
                map.put("disc_11", campos[16]);
                map.put("disc_12", campos[17]);
                map.put("disc_13", campos[18]);
                map.put("disc_14", campos[19]);
                map.put("disc_15", campos[20]);
                map.put("disc_16", campos[21]);
                map.put("disc_17", campos[22]);
                map.put("disc_18", campos[23]);

                // Separa os 12 primeiros dígitos da matrícula para as bolinhas da folha de respostas.
                String n12 = "";
                String n11 = "";
                String n10 = "";
                String n9 = "";
                String n8 = "";
                String n7 = "";
                String n6 = "";
                String n5 = "";
                String n4 = "";
                String n3 = "";
                String n2 = "";
                String n1 = "";

                // Only digit characters count, so separators inside campos[0] are skipped. Digits
                // after the twelfth are ignored. With fewer than 12 digits, the remaining bola
                // fields stay as empty strings. For example, "1234.5678-9012" gives bola_1 through
                // bola_12 = 1,2,3,4,5,6,7,8,9,0,1,2.
                char[] caracteres = campos[0].toCharArray();
                int contador = 0;
                for (char c : caracteres) {
                    if (Character.isDigit(c)) {
                        contador++;

                        switch (contador) {
                            case 1:
                                n1 = Character.toString(c);
                                break;
                            case 2:
                                n2 = Character.toString(c);
                                break;
                            case 3:
                                n3 = Character.toString(c);
                                break;
                            case 4:
                                n4 = Character.toString(c);
                                break;
                            case 5:
                                n5 = Character.toString(c);
                                break;
                            case 6:
                                n6 = Character.toString(c);
                                break;
                            case 7:
                                n7 = Character.toString(c);
                                break;
                            case 8:
                                n8 = Character.toString(c);
                                break;
                            case 9:
                                n9 = Character.toString(c);
                                break;
                            case 10:
                                n10 = Character.toString(c);
                                break;
                            case 11:
                                n11 = Character.toString(c);
                                break;
                            case 12:
                                n12 = Character.toString(c);
                                break;
                            default:
                                break;
                        }
                    }
                }

                map.put("bola_1", n1);
                map.put("bola_2", n2);
                map.put("bola_3", n3);
                map.put("bola_4", n4);
                map.put("bola_5", n5);
                map.put("bola_6", n6);
                map.put("bola_7", n7);
                map.put("bola_8", n8);
                map.put("bola_9", n9);
                map.put("bola_10", n10);
                map.put("bola_11", n11);
                map.put("bola_12", n12);

                map.put("questoes", campos[24]);

                // These slices use raw character positions, not digit positions. They can disagree
                // with the bola digits if campos[0] contains non-digits.
                String codigoVTB = campos[0].substring(8, 10);
                String fase = campos[0].substring(10, 11);
                String prova = campos[0].substring(11, 12);
                // The final QR text has the form matricula-VTB-fase-prova-name-questions-field25,
                // for example "12345678-90-1-2-NAME-40-X". The parts are joined by "-" with no
                // escaping, so a "-" inside a name is indistinguishable from a separator.
                String qrcode = matricula + "-" + codigoVTB + "-" + fase + "-" + prova;
                qrcode = qrcode + "-" + campos[2] + "-" + campos[24] + "-" + campos[25];

                // Converte o conteúdo do QRCode para Base64 (UTF-8), completado com espaços até 190 caracteres.
                // Encoding to Base64 turns the accented UTF-8 text into ASCII only. The output
                // length is 4*ceil(bytes/3).
                byte[] utf8Bytes = qrcode.getBytes(StandardCharsets.UTF_8);
                String base64EncodedString = Base64.getEncoder().encodeToString(utf8Bytes);
                // Padding to 190 characters keeps the QR payload length constant only while the
                // Base64 text fits. 141 UTF-8 bytes give 188 characters and are padded, but 142
                // bytes give 192 characters and pass through longer, because %-190s never
                // truncates.
                String paddedBase64 = String.format("%-190s", base64EncodedString);

                // Chame o método para gerar o QRCode
                BufferedImage qrCodeImage = QRCodeUtil.generateQRCodeImage(paddedBase64);
                // Adiciona a imagem ao campo "qrcode" do relatório
                map.put("qrcode", qrCodeImage);
                // Adiciona o aluno à lista do relatório
                maps.add(map);
            }

            // Preencher o relatório com os dados do map.
            JasperPrint printReport = JasperFillManager.fillReport(jasper, null, new JRBeanCollectionDataSource(maps));

            // Cria a tela do relatório pronto.
            JasperViewer viewer = new JasperViewer(printReport, true);

            // Adicionar o título da página.
            viewer.setTitle("Gestor Simulado ABCDE");

            // Setar um Icone para a tela
            ImageIcon icone = new ImageIcon("..//Bitmaps//icone.jpg");
            // Asignar o icone na tela
            viewer.setIconImage(icone.getImage());            

            // Rodar o método de mostrar a tela do relatório.
            viewer.setVisible(true);

        } catch (IOException e) {
            // A read failure after some lines were parsed still aborts everything, and no partial
            // report is shown.
            System.out.println("Erro ao ler o arquivo: " + e.getMessage());
        }

    }

}
