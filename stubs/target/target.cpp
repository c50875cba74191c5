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
// Named by the DWARF programs debug/LiveDwarfTest and debug/LiveDwarfNodeTest:
//   CpuTimer0Regs, EPwm1Regs          volatile register blocks, bit-fields in unions; loop: VALUE, TBCTR
//   dspTicks                          loop: +1 every turn
//   g_scalarInt, g_scalarFloat, g_scalarU32, g_sensor (typedef'd anonymous struct), g_frame,
//   g_dev_cfg, g_adv_cfg (derived), g_ring_buf (loop: one byte pushed per turn), g_bigBuf[1024],
//   g_samples[4], g_arr2d_int[3][4], g_arr3d_u32[2][3][4], g_crossWordBits, g_threeWordBits,
//   g_gpioMap[] (declared unsized), g_cppPt, g_cppPtPtr, g_derivedDev, g_intCallback, g_bigInt
//   (__int128), g_anonMix (anonymous union and struct members), g_ptrChain (pointer members)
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

struct TIMERCONTROL_BITS {
	uint32_t ONE_SHOT_COUNT : 1;
	uint32_t TIMERSIZE : 1;
	uint32_t TIMERPRE : 2;
	uint32_t rsvd1 : 1;
	uint32_t INTENABLE : 1;
	uint32_t TIMERMODE : 1;
	uint32_t TIMERENABLE : 1;
	uint32_t rsvd2 : 24;
};
union TIMERCONTROL_REG {
	uint32_t all;
	struct TIMERCONTROL_BITS bit;
};
struct CPUTIMER_REGS {
	uint32_t LOAD;
	uint32_t VALUE;
	union TIMERCONTROL_REG TIMERCONTROL;
	uint32_t INTCLR;
	uint32_t RIS;
};
struct TBCTL_BITS {
	uint16_t CTRMODE : 2;
	uint16_t PHSEN : 1;
	uint16_t PRDLD : 1;
	uint16_t SYNCOSEL : 2;
	uint16_t SWFSYNC : 1;
	uint16_t HSPCLKDIV : 3;
	uint16_t CLKDIV : 3;
	uint16_t PHSDIR : 1;
	uint16_t FREE_SOFT : 2;
};
union TBCTL_REG {
	uint16_t all;
	struct TBCTL_BITS bit;
};
struct EPWM_REGS {
	union TBCTL_REG TBCTL;
	uint16_t TBSTS;
	uint16_t TBPHS;
	uint16_t TBCTR;
	uint16_t TBPRD;
	uint16_t CMPA;
	uint16_t CMPB;
	uint16_t AQCTLA[2];
};
typedef struct {
	char name[8];
	float values[4];
	uint16_t status;
} Sensor_T;
struct Frame {
	uint8_t header[4];
	uint16_t payload[16];
	uint32_t crc;
};
struct DevCfg {
	uint32_t id;
	uint16_t flags;
};
struct AdvCfg : DevCfg {
	uint32_t extra[2];
	float gain;
};
struct RingBuf {
	uint8_t buf[32];
	uint16_t head;
	uint16_t tail;
};
struct Sample {
	uint32_t t;
	int16_t v;
};
struct CrossWordBits {
	uint32_t lo : 16;
	uint32_t hi : 16;
	uint32_t b0 : 8;
	uint32_t b1 : 8;
	uint32_t w : 16;
};
struct ThreeWordBits {
	uint32_t a : 5;
	uint32_t b : 7;
	uint32_t c : 20;
	uint32_t full : 32;
	uint32_t x : 8;
	uint32_t y : 8;
};
class CppPoint {
public:
	int fieldA;
	int fieldB;
	unsigned int flagLo : 4;
	unsigned int flagHi : 4;
};
class BaseDev {
public:
	uint32_t devId;
	uint8_t state;
};
class DerivedDev : public BaseDev {
public:
	uint16_t mode : 3;
	uint16_t level : 5;
	float rate;
};
struct AnonMix {
	int kind;
	union {
		int32_t i;
		float f;
	};
	struct {
		uint8_t lo : 4;
		uint8_t hi : 4;
	};
};
struct PtrChain {
	int *p;
	PtrChain *next;
	const char *name;
};

volatile struct CPUTIMER_REGS CpuTimer0Regs = { 50000, 50000, { 0x23 }, 0, 0 };
volatile struct EPWM_REGS EPwm1Regs = { { 0x0083 }, 0, 0, 0, 1000, 250, 750, { 0x12, 0x21 } };
volatile uint32_t dspTicks;
int g_scalarInt = -5;
float g_scalarFloat = 2.5f;
uint32_t g_scalarU32 = 0xDEADBEEF;
Sensor_T g_sensor = { "temp", { 20.5f, 21.0f, 19.5f, 22.0f }, 1 };
Frame g_frame;
DevCfg g_dev_cfg = { 1, 0x10 };
AdvCfg g_adv_cfg;
RingBuf g_ring_buf;
uint8_t g_bigBuf[1024];
Sample g_samples[4];
int g_arr2d_int[3][4];
uint32_t g_arr3d_u32[2][3][4];
CrossWordBits g_crossWordBits = { 0x1234, 0x5678, 0x9A, 0xBC, 0xDEF0 };
ThreeWordBits g_threeWordBits = { 3, 100, 500000, 0xCAFEBABE, 7, 9 };
extern const uint16_t g_gpioMap[];
const uint16_t g_gpioMap[] = { 12, 13 };
CppPoint g_cppPt = { 10, 20, 3, 12 };
CppPoint *g_cppPtPtr = &g_cppPt;
DerivedDev g_derivedDev;
int twice(int x) { return 2 * x; }
int (*g_intCallback)(int) = twice;
__int128 g_bigInt = (__int128) 1 << 100;
AnonMix g_anonMix;
PtrChain g_ptrChain = { &g_scalarInt, &g_ptrChain, "chain" };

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
		dspTicks = n;
		CpuTimer0Regs.VALUE = CpuTimer0Regs.LOAD - n % CpuTimer0Regs.LOAD;
		EPwm1Regs.TBCTR = n % EPwm1Regs.TBPRD;
		g_sensor.values[0] = 20 + n % 10;
		g_ring_buf.buf[g_ring_buf.head] = (uint8_t) n;
		g_ring_buf.head = (g_ring_buf.head + 1) % 32;
		g_bigBuf[n % 1024] = (uint8_t) n;
		usleep(1000);
	}
}
