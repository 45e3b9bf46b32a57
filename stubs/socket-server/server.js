// Stand-in for the SOS game's socket.io server, which is not part of this project and can't be
// had here. Its behaviour is read off its clients, PlayOnlineActivity and PlayOnline2Activity:
// channels of two players, whose joins, moves and leaves it relays. Payloads are JSON strings.
// Usage: node server.js PORT   (listens on 127.0.0.1)
'use strict';
const http = require('http');
const { Server } = require('socket.io');

const port = Number(process.argv[2]);
const server = http.createServer();
const io = new Server(server);
// channel id -> { user1, user2 }; user2 is '' while the creator waits for a second player
const channels = new Map();

// Tells the channel's other socket that the game is over for it, and closes the channel.
function closeChannel(socket, cid, payload) {
  if (!channels.has(cid)) {
    return;
  }
  socket.to(cid).emit('socket_sos_event_leave', payload);
  channels.delete(cid);
  io.socketsLeave(cid);
}

io.on('connection', (socket) => {
  socket.on('socket_sos_create_channel', (data) => {
    const { CID, UID } = JSON.parse(data);
    let chName = CID;
    let channel;
    const waiting = [...channels].find(([, ch]) => ch.user2 === '' && ch.user1 !== UID);
    if (waiting) {
      [chName, channel] = waiting;
      channel.user2 = UID;
    } else {
      channel = { user1: UID, user2: '' };
      channels.set(CID, channel);
    }
    socket.join(chName);
    socket.data.cid = chName;
    socket.data.uid = UID;
    socket.emit('socket_sos_create_channel',
      JSON.stringify({ chName, user1: channel.user1, user2: channel.user2 }));
  });

  // sent to every socket of the channel, the sender included: the clients drop their own echo
  for (const event of ['socket_sos_event_join', 'socket_sos_event_put_sos']) {
    socket.on(event, (data) => io.to(JSON.parse(data).CID).emit(event, data));
  }

  socket.on('socket_sos_event_leave', (data) => closeChannel(socket, JSON.parse(data).CID, data));
  socket.on('disconnect', () => closeChannel(socket, socket.data.cid,
    JSON.stringify({ CID: socket.data.cid, UID: socket.data.uid })));
});

server.listen(port, '127.0.0.1', () => console.log(`listening on 127.0.0.1:${port}`));
