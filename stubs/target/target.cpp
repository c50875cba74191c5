// Stand-in target program: the program that gdb debugs in place of the probe's board.
// Built by stubs/target/pom.xml: g++ -g -O0 -no-pie -o target${gs.suffix}/live-target target.cpp
// Runs until killed; each turn of the main loop (about 1 ms) changes the globals marked "loop".
//
// Globals:
//   volatile unsigned int g_counter   loop: +1 every turn
//   volatile double g_sine            loop: sin(g_counter / 100.0)
//   int g_array[8]                    loop: g_array[i] = g_counter + i
//   short g_big[200]                  loop: one element per turn, g_big[n % 200] = n
//   int g_matrix[3][4]                loop: g_matrix[r][c] = r * 10 + c + g_counter % 10
//   unsigned char g_cube[2][3][4]     loop: one element per turn
//   Motor g_motor                     loop: speed, current, pos.x/y, mode and fault bit-fields
//   Data g_union                      loop: u32 = g_counter
//   Color g_color                     loop: cycles RED, GREEN, BLUE every 1000 turns
//   Flags g_flags                     loop: cycles 0..7 every 1000 turns
//   Mode g_mode                       loop: cycles Idle, Run, Stop every 1000 turns
//   g_i8 g_u8 g_i16 g_u16 g_i32 g_u32 g_i64 g_u64   loop: g_counter cast to each type (negated for the signed ones)
//   float g_float, double g_double    loop: g_counter / 4.0, g_counter / 8.0
//   char g_char                       loop: 'A' + g_counter % 26
//   bool g_bool                       loop: toggles every 500 turns
//   int *g_ptr                        fixed: &g_array[2]
//   Derived g_derived (Base base_id)  loop: value = g_counter; base_id fixed 7
//   int g_settable                    fixed: 42 (for value edits)
#include <cstdint>
#include <cmath>
#include <unistd.h>

struct Motor {
	unsigned int enabled : 1;
	unsigned int mode : 3;
	unsigned int fault : 4;
	int speed;
	float current;
	struct {
		int x;
		int y;
	} pos;
};

union Data {
	uint32_t u32;
	float f;
	uint8_t bytes[4];
};

enum Color { RED, GREEN, BLUE };
enum Flags { F_A = 1, F_B = 2, F_C = 4 };
enum class Mode : uint8_t { Idle, Run, Stop };

class Base {
public:
	int base_id;
};

class Derived : public Base {
public:
	int value;
};

volatile unsigned int g_counter;
volatile double g_sine;
int g_array[8];
short g_big[200];
int g_matrix[3][4];
unsigned char g_cube[2][3][4];
Motor g_motor = { 1, 2, 0, 100, 1.5f, { 3, 4 } };
Data g_union;
Color g_color = GREEN;
Flags g_flags = F_B;
Mode g_mode = Mode::Run;
int8_t g_i8;
uint8_t g_u8;
int16_t g_i16;
uint16_t g_u16;
int32_t g_i32;
uint32_t g_u32;
int64_t g_i64;
uint64_t g_u64;
float g_float;
double g_double;
char g_char;
bool g_bool;
int *g_ptr = &g_array[2];
Derived g_derived;
int g_settable = 42;

int main()
{
	g_derived.base_id = 7;
	for (;;) {
		unsigned int n = ++g_counter;
		g_sine = sin(n / 100.0);
		for (int i = 0; i < 8; i++)
			g_array[i] = n + i;
		g_big[n % 200] = (short) n;
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 4; c++)
				g_matrix[r][c] = r * 10 + c + n % 10;
		g_cube[n % 2][n % 3][n % 4] = (unsigned char) n;
		g_motor.speed = n % 3000;
		g_motor.current = n / 1000.0f;
		g_motor.pos.x = n % 100;
		g_motor.pos.y = n % 50;
		g_motor.mode = n / 100 % 8;
		g_motor.fault = n / 1000 % 16;
		g_union.u32 = n;
		g_color = (Color) (n / 1000 % 3);
		g_flags = (Flags) (n / 1000 % 8);
		g_mode = (Mode) (n / 1000 % 3);
		g_i8 = (int8_t) -n;
		g_u8 = (uint8_t) n;
		g_i16 = (int16_t) -n;
		g_u16 = (uint16_t) n;
		g_i32 = -(int32_t) n;
		g_u32 = n;
		g_i64 = -(int64_t) n * 1000;
		g_u64 = (uint64_t) n * 1000;
		g_float = n / 4.0f;
		g_double = n / 8.0;
		g_char = 'A' + n % 26;
		g_bool = n / 500 % 2;
		g_derived.value = n;
		usleep(1000);
	}
}
