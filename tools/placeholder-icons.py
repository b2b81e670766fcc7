#!/usr/bin/env python3
"""Writes again the placeholder drawables of src/main/res/drawable with ImageMagick's convert.

Each is one solid shape, 48 px, its hue from the name's MD5: circle, square and diamond in turn. Those
shown on a button with no text of their own are a rounded rectangle with a word cut out of it, so
that the word reads in whatever tint Compose's Icon gives them; the font is the notes' DejaVu Sans Bold.
"""
import colorsys, hashlib, os, subprocess

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), "../src/main"))
FONT = "assets/fonts/inter/Inter-Bold.ttf"
WORDS = dict(
    arrow_back_up="Undo", arrow_forward_up="Redo", arrow_left="Back", arrows_sort="Sort", bold="Bold",
    braces="{ }", calendar_event="Date", camera="Cam", checklist="Task", chevron_down="Down",
    chevron_left="Prev", chevron_right="Next", chevron_up="Up", clock="Time", code="Code", dots="More",
    eye="View", h_1="H1", help_circle="Help", indent_decrease="Ind-", indent_increase="Ind+",
    italic="Italic", link="Link", list="List", list_numbers="1.2.3", list_tree="Tree", microphone="Mic",
    pencil="Edit", photo="Photo", player_pause="Pause", player_play="Play", player_stop="Stop", plus="Add", quote="Quote",
    replace="Repl", scan="Scan", search="Find", separator_horizontal="Rule", share="Share",
    strikethrough="Strike", table="Table", trash="Del", x="X",
)
SHAPES = ["circle 23.5,23.5 23.5,3.75", "rectangle 6,6 41,41", "polygon 23.5,1.5 45.5,23.5 23.5,45.5 1.5,23.5"]
# A word needs more room than a circle, square or diamond leaves it.
BADGE = "roundrectangle 1,6 46,41 8,8"


def label(word, pt):
    return ["-antialias", "-background", "none", "-font", FONT, "-pointsize", str(pt), "label:" + word, "-trim", "+repage"]


names = ["ralvaza_logo"] + sorted(f[:-4] for f in os.listdir("res/drawable") if f.startswith("tb_") and f.endswith(".png"))
for i, name in enumerate(names):
    word = WORDS.get(name[3:])
    hue = int(hashlib.md5(name.encode()).hexdigest(), 16) % 360
    fill = "#%02x%02x%02x" % tuple(int(c * 255) for c in colorsys.hls_to_rgb(hue / 360, 0.4, 0.65))
    cmd = ["convert", "-size", "48x48", "xc:none", "+antialias", "-fill", fill, "-draw", BADGE if word else SHAPES[max(i - 1, 0) % 3]]
    if word:
        # The largest size whose letters stay 3 px clear of the badge's edge.
        pt = next(pt for pt in range(20, 4, -1) if all(n <= 40 for n in map(int, subprocess.run(
            ["convert", *label(word, pt), "-format", "%w %h", "info:"], capture_output=True, text=True).stdout.split())))
        cmd += ["(", *label(word, pt), ")", "-gravity", "center", "-compose", "DstOut", "-composite"]
    subprocess.run(cmd + ["-strip", f"PNG32:res/drawable/{name}.png"], check=True)
