// Part of the backend replacement (see Backend): the material library — materials by type and copy links
// (seed keys materials, material_links), paged by lastid, and the files made at install (screenshot-like
// pictures and clips of a few hundred KB) served with Range at a slow mobile link's pace (about 50 KB/s), so a
// download takes seconds as on a phone and can be paused.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class MaterialApi {

    private static final int PAGE = 5;
    private static final String HOST = "materials.example";
    /** Bytes sent per 40 ms: about 50 KB/s. */
    private static final int CHUNK = 2048;

    static void install(Backend b) {
        for (Object o : b.table("materials")) {
            JSONObject material = (JSONObject) o;
            int id = material.getIntValue("id");
            b.stored.put(HOST + "/thumbs/m" + id + ".png", picture(id, 96, 96, 0));
            b.stored.put(HOST + file(material), isVideo(material) ? video(id) : picture(id, 360, 640, 3));
        }
        b.host(HOST, (exchange, req) -> {
            String path = exchange.getRequestURI().getPath();
            byte[] file = b.stored.get(HOST + path);
            if (file == null) {
                Backend.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            exchange.setStreams(null, new Paced(exchange.getResponseBody()));
            try {
                Backend.sendFile(exchange, file, Backend.contentType(path));
            } catch (IOException e) {
                // The download was paused: the phone closed the connection.
                exchange.close();
            }
        });
        // type 1 feedback images, 2 payment/renewal images, 3 feedback videos, 4 follower videos.
        b.api("material/material/lists", req -> {
            String type = req.need("type");
            JSONArray result = new JSONArray();
            for (JSONObject material : page(b.table("materials"), type, req.get("lastid"))) {
                JSONObject row = new JSONObject();
                row.put("id", material.getString("id"));
                row.put("name", material.getString("name"));
                row.put("date", material.getString("date"));
                row.put("thumb", "http://" + HOST + "/thumbs/m" + material.getString("id") + ".png");
                row.put("downlink", "http://" + HOST + file(material));
                row.put("filesize", String.valueOf(b.stored.get(HOST + file(material)).length));
                result.add(row);
            }
            JSONObject data = new JSONObject();
            data.put("result", result);
            return data;
        });
        b.api("material/material/link_lists", req -> {
            JSONArray result = new JSONArray();
            for (JSONObject link : page(b.table("material_links"), null, req.get("lastid"))) {
                JSONObject row = new JSONObject();
                for (String field : new String[]{"id", "name", "link", "date"}) {
                    row.put(field, link.getString(field));
                }
                result.add(row);
            }
            JSONObject data = new JSONObject();
            data.put("result", result);
            return data;
        });
    }

    /** Newest first: up to PAGE rows (of the type, if given) whose id is below lastid ("0" or none: from the top). */
    private static List<JSONObject> page(JSONArray rows, String type, String lastid) {
        int last = lastid == null || lastid.isEmpty() ? 0 : Integer.parseInt(lastid);
        List<JSONObject> sorted = new ArrayList<>();
        for (Object o : rows) {
            JSONObject row = (JSONObject) o;
            if ((type == null || type.equals(row.getString("type"))) && (last == 0 || row.getIntValue("id") < last)) {
                sorted.add(row);
            }
        }
        sorted.sort((x, y) -> y.getIntValue("id") - x.getIntValue("id"));
        return sorted.subList(0, Math.min(PAGE, sorted.size()));
    }

    private static boolean isVideo(JSONObject material) {
        return material.getString("type").equals("3") || material.getString("type").equals("4");
    }

    private static String file(JSONObject material) {
        return "/files/m" + material.getString("id") + (isVideo(material) ? ".mp4" : ".png");
    }

    static Color color(int seed) {
        return Color.getHSBColor(seed * 0.37f, 0.6f, 0.9f);
    }

    /** A gradient with a disc, with pixel noise of the given amplitude (photos and screenshots don't compress much). */
    private static byte[] picture(int seed, int width, int height, int noise) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, color(seed), width, height, Color.WHITE));
        g.fillRect(0, 0, width, height);
        g.setColor(color(seed + 3));
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        Random random = new Random(seed);
        for (int y = 0; noise > 0 && y < height; y++) {
            for (int x = 0; x < width; x++) {
                int d = random.nextInt(2 * noise + 1) - noise, rgb = image.getRGB(x, y), value = 0;
                for (int shift = 0; shift < 24; shift += 8) {
                    value |= Math.max(0, Math.min(255, (rgb >> shift & 0xff) + d)) << shift;
                }
                image.setRGB(x, y, value);
            }
        }
        return TaskApi.encode(image, "png");
    }

    /** A three-second clip of one colour with grain made by ffmpeg, or without it just an MP4 file-type header. */
    private static byte[] video(int seed) {
        if (new File("/usr/bin/ffmpeg").exists()) {
            try {
                File out = File.createTempFile("material", ".mp4");
                Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                        String.format("color=c=0x%06x:s=320x240:d=3:r=15,noise=alls=8:allf=t", color(seed).getRGB() & 0xffffff),
                        "-c:v", "mpeg4", "-pix_fmt", "yuv420p", out.getPath()).redirectErrorStream(true).start();
                Backend.readAll(ffmpeg.getInputStream());
                boolean made = ffmpeg.waitFor() == 0;
                byte[] bytes = Files.readAllBytes(out.toPath());
                out.delete();
                if (made && bytes.length > 0) {
                    return bytes;
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }
        return new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};
    }

    /** Writes in chunks of CHUNK bytes, one every 40 ms. */
    private static class Paced extends FilterOutputStream {
        Paced(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] bytes, int off, int len) throws IOException {
            for (int at = off; at < off + len; at += CHUNK) {
                out.write(bytes, at, Math.min(CHUNK, off + len - at));
                out.flush();
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
    }
}
