#!/usr/bin/env python3
# Writes every resource of the game into this folder: blank placeholder art (each picture one
# plain colour, with the animations and frames the game draws), silent sound tracks, the texts
# and the quiz questions. Run it from anywhere: python3 make_resources.py
import codecs, os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
SOURCE = open(os.path.join(HERE, '..', 'java', 'GameScreen.java'), encoding='utf-8').read()
GLYPHS = len(codecs.decode(re.search(r'FONT_CHARACTERS = "(.*)";', SOURCE).group(1), 'unicode_escape'))
CLEAR = 0x00000000


def write(name, data, length=True):
    with open(os.path.join(HERE, name), 'wb') as f:
        f.write((struct.pack('>I', len(data)) if length else b'') + data)


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def strings(name, texts):
    write(name, struct.pack('<H', len(texts)) + b''.join(utf(t) for t in texts), False)


def png(name, w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''), False)


def box(w, h, colour=0):
    return (w, h, bytes([colour]) * (w * h))


# Sprite layout: see Sprite.load.
def sprite(name, palettes, modules, frames, anims):
    data = bytes([len(palettes), len(palettes[0])]) + b''.join(struct.pack('>I', c) for p in palettes for c in p)
    data += struct.pack('>H', len(modules)) + b''.join(bytes([w, h]) + px for w, h, px in modules)
    data += struct.pack('>H', len(frames)) + b''.join(
        bytes([len(f)]) + b''.join(struct.pack('>Hhh', *part) for part in f) for f in frames)
    data += struct.pack('>H', len(anims)) + b''.join(
        bytes([len(a)]) + b''.join(struct.pack('>HB', *step) for step in a) for a in anims)
    write(name + '.bsprite', data)


def still(frame):
    return [(frame, 0)]


# Fonts 0 and 1, palettes 0 (white) and 1 (yellow); each glyph a block with a gap, the space clear.
font_frames = [[(font * 2 + (glyph > 0), 0, 0)] for font in range(2) for glyph in range(GLYPHS)]
font_glyph = lambda w, h: (w, h, bytes(([0] * (w - 2) + [1, 1]) * h))
sprite('font', [[0xffffffff, CLEAR], [0xffffe040, CLEAR]],
       [box(4, 8, 1), font_glyph(7, 8), box(4, 9, 1), font_glyph(8, 9)], font_frames, [])
sprite('logo', [[0xff2060c0]], [box(120, 60)], [[(0, -60, -30)]], [[(0, 50)]])

# Main menu buttons, group and pause boxes: modules 0 idle, 1 selected, 2 small marks.
MENU = [[0xff304080, 0xffe0a020, 0xffffffff, 0xff203050]]
group_x, group_y, group_icon = [104, 131, 58, 136, 83], [36, 72, 90, 134, 155], [-10, 10, 15, 12, 20]
menu_frames = [[(1, group_x[i] - 34, group_y[i] - group_icon[i] - 3)] for i in range(5)]
menu_frames += [[(0, group_x[i] - 34, group_y[i] - group_icon[i] - 3)] for i in range(5)]
menu_frames += [[(2, 0, 0)], [(3, 0, 0)], [(4, 0, 0)], [(5, 0, 0)], [(6, -5, 0)], [(7, 0, 0)], [(8, 0, 0)],
                [(9, 0, 0)], [(10, 0, 0)]]
menu_anims = [still(i) for i in range(10)]
# Items 0 and 1 are the two large buttons (10 to 13), the rest small (14 to 27); idle then selected.
menu_anims += [still(10 + (i % 2)) for i in range(4)] + [still(12 + (i % 2)) for i in range(14)]
menu_anims += [still(14), still(14), still(15), still(15), still(16), still(17), still(18)]
sprite('menu_button', MENU, [box(68, 14, 0), box(68, 14, 1), box(144, 40, 0), box(144, 40, 1), box(144, 20, 0),
                             box(144, 20, 1), box(10, 5, 2), box(16, 8, 1), box(176, 180, 3), box(122, 20, 0),
                             box(126, 24, 1)], menu_frames, menu_anims)

level_x, level_y = [109, 58, 148, 82, 130], [58, 92, 102, 136, 169]
level_frames = [[(1, level_x[i] - 34, level_y[i] - 3)] for i in range(5)]
level_frames += [[(0, level_x[i] - 34, level_y[i] - 3)] for i in range(5)] + [[(2, 0, 0)]]
sprite('practice_lv_button', MENU, [box(68, 14, 0), box(68, 14, 1), box(208, 24, 3)], level_frames,
       [still(i) for i in range(11)])

# The character: frame 0 the grade pictures (11 to 20), frame 1 the menu look (21 to 30).
sprite('people', [[0xffc08040]], [box(48, 48), box(40, 50)], [[(0, -24, -24)], [(1, 0, 0)]],
       [still(0)] * 21 + [still(1)] * 10)
sprite('profile_man', [[0xffd0a070, 0xffffffff]], [box(60, 44), box(6, 9, 1)], [[(0, 0, 0)], [(1, 0, 0)]],
       [still(0)] * 3 + [still(1)] * 2)
sprite('profile', [[0xff405070, 0xffe0a020]], [box(194, 20), box(10, 10, 1), box(80, 20, 1)],
       [[(0, 0, 0)], [(1, 0, 0)], [(2, 0, 0)]], [still(0)] * 3 + [still(1), still(2)])
# Loading: animation 0 is the bar, frame k showing k blocks; animation 1 a block that moves along it.
press_frames = [[(0, 15 + 18 * b, 150) for b in range(k)] for k in range(11)]
press_frames += [[(1, 15 + 18 * k, 164)] for k in range(10)]
sprite('press', [[0xff40c040, 0xffffffff]], [box(16, 10), box(16, 3, 1)], press_frames,
       [[(k, 1) for k in range(11)], [(11 + k, 1) for k in range(10)]])
sprite('hint', [[0xff806040]], [box(16, 16)], [[(0, 0, 0)]], [still(0)])
sprite('book', [[0xff8040c0]], [box(30, 5)], [[(0, -15, 0)]], [still(0)] * 16)

# Answer boxes 0 and 1; marks 5 (wrong) and 6 (right) blink; popups 62 (right) and 64 (wrong) slide.
buttons_anims = [still(0), still(1)] + [[]] * 3 + [[(2, 6), (5, 6)] * 2, [(3, 6), (5, 6)] * 2] + [[]] * 55
buttons_anims += [[(4, 5)] * 5, [], [(4, 5)] * 5]
sprite('buttons', [[0xff202060, 0xff4060c0, 0xffe03030, 0xff30c030, 0xfff0f0f0, CLEAR]],
       [box(180, 16, 0), box(180, 16, 1), box(8, 8, 2), box(8, 8, 3), box(120, 30, 4), box(8, 8, 5)],
       [[(0, 0, 0)], [(1, 0, 0)], [(2, -4, -4)], [(3, -4, -4)], [(4, 0, -14)], [(5, -4, -4)]], buttons_anims)

# Digits 0 to 9, the rank badges 10 to 14 and the timer box 15; palettes white, red and yellow.
sprite('time_number', [[0xffffffff, 0xff202020], [0xffff3030, 0xff202020], [0xffffe040, 0xff202020]],
       [box(7, 10), box(24, 24), box(50, 14, 1)], [[(0, 0, 0)]] * 10 + [[(1, 0, 0)], [(2, 0, 0)]],
       [still(d) for d in range(10)] + [still(10)] * 5 + [still(11)])

# Question pictures: animations 0 to 3 show 1 to 4 blocks (a question's steps); as an answer
# picture, 4 is its idle look and 5 the result that plays once.
PICTURES = ['Answer_SO', 'Answer_NA', 'Answer_pic', 'Answer_AH', 'Answer_SC', 'Answer_lo', 'Logic_01', 'Logic_02',
            'Question_AH', 'Question_AH_1', 'Question_lo', 'cha_1', 'barrel', 'crab', 'cricket', 'scorpion', 'candle',
            'Logic_circle', 'Logic_block', 'hand_ring', 'football']
for n, name in enumerate(PICTURES):
    colour = 0xff000000 | (0x40 + n * 37 % 0xc0) << 16 | (0x80 + n * 53 % 0x80) << 8 | (0x30 + n * 71 % 0xc0)
    frames = [[(0, -34 + 18 * b, -8) for b in range(k + 1)] for k in range(4)] + [[(1, -20, -20)]]
    sprite(name, [[colour]], [box(14, 14), box(40, 40)], frames,
           [still(0), still(1), still(2), still(3), still(4), [(4, 6), (0, 6)] * 2])

for name, (w, h), rgb in [('bg_level', (208, 208), (40, 60, 110)), ('splash', (208, 208), (30, 90, 150)),
                          ('bg_universal', (208, 208), (50, 70, 100)), ('bg_down', (208, 40), (30, 40, 60)),
                          ('note', (166, 150), (90, 100, 130)), ('score', (208, 186), (60, 80, 90)),
                          ('bg_score2', (208, 208), (70, 60, 100)), ('over_view', (208, 208), (60, 90, 80)),
                          ('chart', (208, 30), (40, 40, 40)), ('chart_1', (208, 56), (200, 200, 200)),
                          ('highscore', (208, 40), (80, 60, 40)), ('background_1', (208, 208), (20, 40, 70)),
                          ('bg_button', (40, 14), (20, 20, 20))]:
    png(name + '.png', w, h, rgb)

# 29 silent tracks: a flag byte, then a MIDI file whose one track only waits about a second.
midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 5) + b'\x81\x40\xff\x2f\x00'
tracks = [b'\0' + midi] * 29
ends = [sum(len(t) for t in tracks[:i + 1]) for i in range(29)]
write('sou', struct.pack('>h', 29) + b''.join(struct.pack('>I', e) for e in ends) + b''.join(tracks), False)

COMMON = {
    1: 'QUIZ|Test what you know|in five groups:||Society, Logic, Nature,|Arts & History, Science',
    2: 'Quit to menu', 4: 'Exit', 5: 'Yes', 6: 'No', 8: 'Resume', 9: 'Sound', 10: 'Music', 11: ': on', 12: ': off',
    14: 'Turn the sound on?', 15: 'Exit the game?', 16: 'Erase all progress?', 17: 'Quit to the menu?',
    18: 'Test', 19: 'Practice', 20: 'Options', 21: 'About', 22: 'Progress', 23: 'Help', 24: 'Best scores',
    25: 'Back', 29: 'Loading...', 30: 'Society', 31: 'Logic', 32: 'Nature', 33: 'Arts & History', 34: 'Science',
    35: 'Edit profile', 36: 'Erase progress', 37: 'All groups', 38: 'Average', 39: 'Society', 40: 'Logic',
    41: 'Nature', 42: 'Arts & History', 43: 'Science', 44: 'Choose a level',
    45: 'Is this right? Press 5 to save it, or up to change it.', 46: 'Press 5 to start',
    47: 'Press any key', 48: 'Your results are coming in...', 50: 'Hello***!',
    51: 'Answer each question before the time runs out. Move with the arrow keys or 2, 4, 6 and 8, and '
        'confirm with 5 or the middle key. The left soft key opens the menu and the right soft key gives '
        'a question up. The test asks 20 questions from all five groups and sets your level in each. '
        'Practice trains one group at the levels your tests have opened.',
    52: 'Menu', 53: 'Give up', 54: 'OK', 55: 'Select', 56: 'More games', 58: 'Beginner', 59: 'Student',
    60: 'Expert', 61: 'Master', 62: 'Genius', 64: 'Level 1', 65: 'Level 2', 66: 'Level 3', 67: 'Level 4',
    68: 'Level 5', 69: 'Press 5 to take your first test now, or Menu to look around first.', 72: 'Name:',
    73: 'Age:', 74: 'Field:', 75: 'Sciences', 76: 'Humanities', 77: 'OK',
    79: 'Enter your name with the number keys. * deletes.', 81: 'Enter your age with the number keys.',
    82: 'Choose your field with up and down.', 83: 'Please enter your name and your age.',
    84: 'Change your profile. Back keeps the old one.', 117: 'Perfect! You know it all.', 118: 'Right:',
    119: 'Wrong:', 120: 'Ratio:', 121: 'Score', 122: 'Keep practising!', 123: 'Not bad.', 124: 'Good work!',
    125: 'Great job!', 126: 'Outstanding!', 127: 'Lightning fast!', 128: 'Correct!', 129: 'Correct, but slow.',
    130: 'Time is up!', 131: 'Given up.', 132: 'Well done!', 133: 'Society is your weak spot.',
    134: 'You shine in Society!', 135: 'Logic needs more work.', 136: 'Your logic is sharp!',
    137: 'Study more Nature.', 138: 'You know Nature well!', 139: 'Arts & History needs work.',
    140: 'Arts & History is your strength!', 141: 'Science needs more work.', 142: 'You are a Science star!',
    143: 'Your groups are well balanced.', 144: 'Your progress over the last tests.',
    145: 'You improved a little.', 146: 'You improved a lot!', 147: 'No change since last time.',
    148: 'You dropped a little.', 149: 'You dropped a lot. Practise more!', 150: 'Results', 151: 'Your grade:',
    152: 'Just starting out.', 153: 'Room to grow.', 154: 'Getting there.', 155: 'Fair.', 156: 'Half way there.',
    157: 'Good.', 158: 'Very good.', 159: 'Excellent.', 160: 'Brilliant.', 161: 'Outstanding!', 162: 'Novice',
    163: 'Apprentice', 164: 'Learner', 165: 'Student', 166: 'Scholar', 167: 'Thinker', 168: 'Expert',
    169: 'Master', 170: 'Sage', 171: 'Genius',
    172: 'QUIZ|A quiz game for phones||Version|||INFO|Questions in five groups:|Society, Logic, Nature,|'
         'Arts & History, Science||Thanks for playing!'}
strings('common.strings', [COMMON.get(i, '') for i in range(173)])

# Each group: (lowest, highest score it fits, question, answers, right answer, options). Options:
# 'main' picture, 'answer' picture (type 2: it plays its result), 'steps' (the right answer of each
# step; the picture shows step k as k + 1 blocks). An answer given as a number is a common string.
ALL, EASY, HARD = (0, 99), (0, 49), (40, 99)
GROUPS = [
    ('Society', [
        (ALL, 'How many days are in a leap year?', ['366', '365', '364'], 0, {}),
        (ALL, 'How many players of one team are on a football pitch?', ['11', '9', '7'], 0, {'main': 21}),
        (ALL, 'What is the capital of France?', ['Paris', 'Rome', 'Madrid'], 0, {}),
        (ALL, 'Which day comes after Friday?', ['Saturday', 'Sunday', 'Thursday'], 0, {}),
        (EASY, 'How many months are in a year?', ['12', '10', '11'], 0, {}),
        (EASY, 'What colour is the traffic light that tells cars to stop?', ['Red', 'Green', 'Blue'], 0, {}),
        (EASY, 'On which finger is a wedding ring most often worn?', ['Ring finger', 'Thumb', 'Little finger'], 0,
         {'answer': 20}),
        (EASY, 'What do the candles on a birthday cake count?', ['Years', 'Guests', 'Wishes'], 0, {'main': 17}),
        (HARD, 'Which city held the first modern Olympic Games in 1896?', ['Athens', 'Paris', 'London'], 0, {}),
        (HARD, 'Which currency is used in Japan?', ['Yen', 'Won', 'Yuan'], 0, {'extra': [1]}),
        (HARD, 'What is the official language of Brazil?', ['Portuguese', 'Spanish', 'French'], 0, {'main': 12}),
        (HARD, 'How many sides does a stop sign have?', ['8', '6', '5'], 0, {})]),
    ('Logic', [
        (ALL, 'What comes next: 2, 4, 6, 8, ...?', ['10', '12', '9'], 0, {'main': 7}),
        (ALL, 'How many blocks are in the picture?', ['1', '2', '3', '4'], 0, {'main': 19, 'steps': [0, 1, 2, 3]}),
        (ALL, 'All cats are animals and Tom is a cat. So Tom is...', ['An animal', 'A dog', 'Not known'], 0, {}),
        (ALL, 'Which number is the odd one out: 3, 5, 8, 7?', ['8', '5', '7'], 0, {'main': 11}),
        (EASY, 'What is 7 + 5?', ['12', '11', '13'], 0, {}),
        (EASY, 'How many circles are in the picture?', ['1', '2', '3'], 0, {'main': 18, 'steps': [0, 1, 2]}),
        (EASY, 'Which shape has three sides?', ['Triangle', 'Square', 'Circle'], 0, {'answer': 6}),
        (EASY, 'Can 15 be divided by 3 without a remainder?', [5, 6], 0, {}),
        (HARD, 'What comes next: 1, 1, 2, 3, 5, 8, ...?', ['13', '11', '16'], 0, {'main': 8}),
        (HARD, 'A clock shows 3:00. What is the angle between its hands?', ['90 degrees', '45 degrees',
                                                                             '180 degrees'], 0, {}),
        (HARD, 'Which number is both a square and a cube?', ['64', '16', '27'], 0, {}),
        (HARD, 'Today is Monday. Which day is it in 10 days?', ['Thursday', 'Wednesday', 'Friday'], 0, {})]),
    ('Nature', [
        (ALL, 'Which animal walks sideways and has claws?', ['Crab', 'Cricket', 'Scorpion'], 0, {'answer': 14}),
        (ALL, 'What do bees make?', ['Honey', 'Milk', 'Silk'], 0, {}),
        (ALL, 'Which is the largest ocean?', ['Pacific', 'Atlantic', 'Indian'], 0, {}),
        (ALL, 'Which gas do plants take in from the air?', ['Carbon dioxide', 'Oxygen', 'Helium'], 0, {}),
        (EASY, 'Which insect chirps by rubbing its wings?', ['Cricket', 'Ant', 'Bee'], 0, {'main': 15}),
        (EASY, 'How many legs does a spider have?', ['8', '6', '10'], 0, {'answer': 2}),
        (EASY, 'Which animal carries a sting in its tail?', ['Scorpion', 'Crab', 'Snail'], 0, {'answer': 16}),
        (EASY, 'What is frozen water called?', ['Ice', 'Steam', 'Fog'], 0, {}),
        (HARD, 'Which is the longest river in South America?', ['Amazon', 'Orinoco', 'Parana'], 0, {}),
        (HARD, 'Which plant is the tallest grass?', ['Bamboo', 'Wheat', 'Reed'], 0, {}),
        (HARD, 'Which mammal can truly fly?', ['Bat', 'Flying squirrel', 'Sugar glider'], 0, {}),
        (HARD, 'Which wood are wine barrels traditionally made of?', ['Oak', 'Pine', 'Birch'], 0, {'main': 13})]),
    ('Arts', [
        (ALL, 'Who painted the Mona Lisa?', ['Leonardo da Vinci', 'Michelangelo', 'Raphael'], 0, {'main': 9}),
        (ALL, 'How many strings does a violin have?', ['4', '5', '6'], 0, {}),
        (ALL, 'Which ancient people built the pyramids of Giza?', ['Egyptians', 'Romans', 'Greeks'], 0, {}),
        (ALL, 'Who wrote Romeo and Juliet?', ['Shakespeare', 'Dickens', 'Homer'], 0, {}),
        (EASY, 'Which instrument has black and white keys?', ['Piano', 'Drum', 'Flute'], 0, {'answer': 4}),
        (EASY, 'Which colour do you get by mixing blue and yellow?', ['Green', 'Purple', 'Orange'], 0, {}),
        (EASY, 'In which city is the Colosseum?', ['Rome', 'Athens', 'Cairo'], 0, {'main': 10}),
        (EASY, 'How many notes does a major scale have, without the octave?', ['7', '8', '5'], 0, {}),
        (HARD, 'In which year did the Second World War end?', ['1945', '1918', '1939'], 0, {}),
        (HARD, 'Who composed the Moonlight Sonata?', ['Beethoven', 'Mozart', 'Bach'], 0, {}),
        (HARD, 'Which wall fell in 1989?', ['Berlin Wall', 'Great Wall', "Hadrian's Wall"], 0, {}),
        (HARD, 'Who first walked on the Moon?', ['Neil Armstrong', 'Yuri Gagarin', 'Buzz Aldrin'], 0, {})]),
    ('Science', [
        (ALL, 'What is H2O?', ['Water', 'Salt', 'Air'], 0, {}),
        (ALL, 'Which planet is closest to the Sun?', ['Mercury', 'Venus', 'Mars'], 0, {}),
        (ALL, 'At how many degrees Celsius does water boil at sea level?', ['100', '90', '120'], 0, {}),
        (ALL, 'Which force pulls things towards the Earth?', ['Gravity', 'Magnetism', 'Friction'], 0, {}),
        (EASY, 'Which organ pumps blood around the body?', ['Heart', 'Lungs', 'Liver'], 0, {'answer': 5}),
        (EASY, 'What are animals that eat only plants called?', ['Herbivores', 'Carnivores', 'Omnivores'], 0, {}),
        (EASY, 'Which is the hottest planet?', ['Venus', 'Mercury', 'Mars'], 0, {}),
        (EASY, 'Which part of a plant takes up water?', ['Roots', 'Petals', 'Seeds'], 0, {'answer': 3}),
        (HARD, 'What is the chemical symbol for gold?', ['Au', 'Ag', 'Go'], 0, {}),
        (HARD, 'About how fast does light travel?', ['300,000 km/s', '30,000 km/s', '3,000 km/s'], 0, {}),
        (HARD, 'How many bones does an adult human have?', ['206', '180', '250'], 0, {}),
        (HARD, 'Which particle has a negative charge?', ['Electron', 'Proton', 'Neutron'], 0, {})])]
TABLES = ['Society', 'Logic', 'Nature', 'ArtsHistory', 'Science']
# Group g's texts take ids from 200 * (g + 1); ids below 200 are common strings. A practice round
# can use every text of its group, so a group keeps to 50, the size of the practice pool.
OFFSETS = [200 * (g + 1) for g in range(6)]

config = b''
for g, (name, questions) in enumerate(GROUPS):
    texts, bodies = [], []

    def text_id(text):
        if isinstance(text, int):
            return text
        texts.append(text)
        return OFFSETS[g] + len(texts) - 1
    config += bytes([len(questions)])
    for k, ((low, high), text, answers, right, opts) in enumerate(questions):
        # The slot: its id, then the lowest and highest score it fits, stored one above the score.
        config += struct.pack('>HBB', (g + 1) * 100 + k + 1, low + 1, high + 1)
        extra, steps = opts.get('extra', []), opts.get('steps', [])
        # The body, as Question.load reads it.
        body = struct.pack('>Hbbb', text_id(text), 2 if 'answer' in opts else 0, opts.get('main', -1), len(extra))
        body += bytes(extra) + struct.pack('>bbbb', opts.get('answer', -1), 4, 5, len(answers))
        body += b''.join(struct.pack('>H', text_id(a)) for a in answers)
        body += struct.pack('>bb', right, len(steps)) + bytes(steps)
        bodies.append(body)
    ends = [sum(len(b) for b in bodies[:i + 1]) for i in range(len(bodies))]
    write(TABLES[g], struct.pack('>H', len(bodies)) + b''.join(struct.pack('>I', e) for e in ends) + b''.join(bodies))
    strings(name + '.strings', texts)
write('libconfig', config + b''.join(struct.pack('>h', o) for o in OFFSETS), False)
